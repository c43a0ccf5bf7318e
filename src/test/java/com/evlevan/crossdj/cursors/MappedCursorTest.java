/*
 * Fills a MappedCursor as the playlist loader does, with track infos by audio id and the
 * playlist's {audio id, member id} pairs in order. The checks show that rows follow the playlist,
 * skip ids without info and keep each row's member id.
 */
package com.evlevan.crossdj.cursors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MappedCursorTest {

	/** As PlaylistSongsLoader fills it: infos by audio id, then {audio id, playlist member id} in playlist order. */
	@Test
	public void rowsFollowThePlaylistAndCarryTheirMemberId() {
		MappedCursor cursor = new MappedCursor(new String[]{"track_id", "title"});
		Map<Long, String[]> infos = new HashMap<Long, String[]>();
		infos.put(7L, new String[]{"7", "Seven"});
		infos.put(3L, new String[]{"3", "Three"});
		ArrayList<Long[]> ids = new ArrayList<Long[]>();
		ids.add(new Long[]{3L, 100L});
		// No info exists for id 9, so this entry is skipped: three rows from four entries.
		ids.add(new Long[]{9L, 101L}); // no collection row
		ids.add(new Long[]{7L, 102L});
		// The same track twice gives two rows, told apart by their member ids.
		ids.add(new Long[]{3L, 103L}); // same track twice
		cursor.setInfoTracks(infos);
		cursor.setIdsOrdered(ids);

		assertEquals(3, cursor.getCount());
		String[] titles = {"Three", "Seven", "Three"};
		long[] members = {100L, 102L, 103L};
		for (int i = 0; i < 3; i++) {
			cursor.moveToPosition(i);
			assertEquals(titles[i], cursor.getString(cursor.getColumnIndexOrThrow("title")));
			// The member id is the second value of the row's pair.
			assertEquals(members[i], cursor.getPlaylistMemberId());
		}
		cursor.moveToPosition(1);
		assertEquals(7L, cursor.getLong(0));
		// Moving past the last row fails and returns false.
		assertFalse(cursor.moveToPosition(3));
		cursor.close();
	}
}
