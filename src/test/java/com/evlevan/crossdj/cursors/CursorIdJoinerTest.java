/*
 * Merges two id cursors through CursorIdJoiner's iterator and checks, by the results' names, on
 * which side each id was found. The ids in each cursor rise, as a merge of sorted inputs needs.
 */
package com.evlevan.crossdj.cursors;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorIdJoinerTest {

	private static MatrixCursor ids(long... values) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
		for (long value : values) {
			cursor.addRow(new Object[] {value});
		}
		return cursor;
	}

	private static List<CursorIdJoiner.Result> join(MatrixCursor left, MatrixCursor right) {
		List<CursorIdJoiner.Result> results = new ArrayList<CursorIdJoiner.Result>();
		// Each cursor has its only column at index 0, which the array gives for both sides.
		for (CursorIdJoiner.Result result : new CursorIdJoiner(left, right, new int[] {0, 0})) {
			results.add(result);
		}
		return results;
	}

	@Test
	public void mergesTwoSortedCursorsIntoTheirSuperset() {
		// Traced: 1 left only, 2 right only, 3 on both, 5 left, then 6 and 7 right once the left
		// side is used up.
		assertEquals("[LEFT, RIGHT, BOTH, LEFT, RIGHT, RIGHT]",
				join(ids(1, 3, 5), ids(2, 3, 6, 7)).toString());
	}

	@Test
	public void returnsTheOtherSideWhenOneCursorIsEmpty() {
		assertEquals("[RIGHT, RIGHT]", join(ids(), ids(4, 8)).toString());
		assertEquals("[LEFT]", join(ids(9), ids()).toString());
		// Two empty cursors give no results at all.
		assertEquals("[]", join(ids(), ids()).toString());
	}
}
