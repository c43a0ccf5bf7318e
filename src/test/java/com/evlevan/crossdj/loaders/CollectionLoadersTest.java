/*
 * Tests sorting, search narrowing and section indexes for the collection's song lists. Each test
 * adds four tracks to both TestMediaStore and the app's CrossMediaStore collection, one with a
 * null bpm and one with an accented title. Loaders are run by calling loadInBackground() on the
 * test thread. Section indexes come from a SongsAdapter fed the loader's rows and polled until
 * ready. SortableMatrixCursor is checked on its own for natural ordering and duration sections.
 */
package com.evlevan.crossdj.loaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.SongsAdapter;
import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.crossdj.cursors.SortableMatrixCursor;
import com.evlevan.crossdj.jobs.TestMediaStore;
import com.evlevan.crossdj.utils.CollectionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sort, search and section index of the collection's lists. */
@RunWith(RobolectricTestRunner.class)
public class CollectionLoadersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private TestMediaStore media;
    /**
     * Media audio ids, also used as each collection row's track_id. With a freshly registered
     * provider they are 1, 2, 3 and 4 in insert order.
     */
    private long beta, alpha, days, emile;

    @Before
    public void addTracks() {
        media = TestMediaStore.register();
        beta = track("beta", "Rock", 128);
        alpha = track("Alpha", "Jazz", 95);
        days = track("10 Days", "Rock", null);
        emile = track("Émile", "Rock", 90.5);
    }

    private long track(String title, String genre, Number bpm) {
        // Every track shares the artist Ann and the album Red and lasts 3000 ms.
        long id = media.addAudio("/music/" + title + ".mp3", title, "Ann", "Red", genre, 3000);
        ContentValues values = new ContentValues();
        values.put("track_id", id);
        values.put("title", title);
        values.put("duration", 3000);
        // bpm is stored as text, for example 90.5 becomes "90.5", and a null bpm stays null.
        values.put("bpm", bpm == null ? null : bpm.toString());
        context.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, values);
        return id;
    }

    @Test
    public void songsSortByTheChosenColumnAndOrderWithAMatchingIndex() throws Exception {
        IndexedCursorLoader byTitle = songs("title COLLATE NOCASE ASC");
        // "10 Days" sorts first, "Émile" last. The expected sections are only #, A and B.
        assertEquals(Arrays.asList("10 Days", "Alpha", "beta", "Émile"), titles(byTitle.loadInBackground()));
        assertEquals(Arrays.asList("#", "A", "B"), sections("title", true, byTitle.getRows()));

        IndexedCursorLoader byBpm = songs("bpm COLLATE NOCASE DESC");
        // The expected order follows bpm by value, not as text: 128, 95, 90.5, then null last.
        // Sections group by tens: 128 falls under 120, and 95 and 90.5 both fall under 90.
        assertEquals(Arrays.asList("beta", "Alpha", "Émile", "10 Days"), titles(byBpm.loadInBackground()));
        assertEquals(Arrays.asList("120", "90", " N/A"), sections("bpm", false, byBpm.getRows()));
    }

    @Test
    public void anEmptyBpmIsIndexedAsNotAvailable() throws Exception {
        ContentValues values = new ContentValues();
        values.put("bpm", "");
        context.getContentResolver().update(CrossMediaStore.Collection.CONTENT_URI, values, "track_id = ?", new String[]{String.valueOf(days)});
        IndexedCursorLoader byBpm = songs("bpm COLLATE NOCASE ASC");
        byBpm.loadInBackground();
        // An empty bpm is expected first in ascending order, under " N/A" with its leading space.
        assertEquals(Arrays.asList(" N/A", "90", "120"), sections("bpm", true, byBpm.getRows()));
    }

    @Test
    public void genreSongsAreItsCollectionRowsNarrowedBySearch() {
        long rock = genreId("Rock");
        GenreSongsLoader all = new GenreSongsLoader(context, MediaStore.Audio.Genres.Members.getContentUri("external", rock), null,
                "", null, "title COLLATE NOCASE ASC");
        assertEquals(Arrays.asList("10 Days", "beta", "Émile"), titles(all.loadInBackground()));
        // Genre members are expected to become collection rows selected by track_id: beta 1, days
        // 3 and emile 4, in that order.
        assertEquals("track_id IN (?,?,?)", all.getFinalWhereClause());
        assertEquals(Arrays.asList(String.valueOf(beta), String.valueOf(days), String.valueOf(emile)), Arrays.asList(all.getFinalWhereClauseArgs()));

        GenreSongsLoader none = new GenreSongsLoader(context, MediaStore.Audio.Genres.Members.getContentUri("external", rock), null,
                " (title LIKE ?)", new String[]{"%Alpha%"}, "title COLLATE NOCASE ASC");
        Cursor empty = none.loadInBackground();
        assertEquals(0, empty.getCount());
    }

    @Test
    public void playlistSongsKeepPlayOrderOrFollowBpmAndDropMissingTracks() {
        // beta appears twice, and 999 has no audio row.
        long playlist = media.addPlaylist("Set", beta, alpha, beta, 999);
        android.net.Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist);
        Cursor inOrder = new PlaylistSongsLoader(context, members, null, "", null, "play_order ASC", false, null).loadInBackground();
        assertEquals(Arrays.asList("beta", "Alpha", "beta"), titles(inOrder));
        List<Long> memberIds = new ArrayList<Long>();
        for (inOrder.moveToFirst(); !inOrder.isAfterLast(); inOrder.moveToNext())
            memberIds.add(((MappedCursor) inOrder).getPlaylistMemberId());
        // beta's two rows still have different member ids, giving three distinct ids.
        assertEquals(3, new java.util.HashSet<Long>(memberIds).size());

        Cursor byBpm = new PlaylistSongsLoader(context, members, null, "", null, "audio_id ASC", true, "bpm ASC").loadInBackground();
        // Sorted by bpm, Alpha (95) comes before both beta rows (128).
        assertEquals(Arrays.asList("Alpha", "beta", "beta"), titles(byBpm));

        Cursor none = new PlaylistSongsLoader(context, members, null, " (title LIKE ?)", new String[]{"%zzz%"}, "play_order ASC", false, null)
                .loadInBackground();
        assertEquals(0, none.getCount());
    }

    @Test
    public void songsOfAPlaylistDropOnlyTracksMissingFromAllAudio() {
        long playlist = media.addPlaylist("Set", beta);
        ContentValues gone = new ContentValues();
        gone.put("track_id", 999);
        // A collection row for track 999, which has no audio in the media provider.
        context.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, gone);
        Cursor inSet = new SongsLoader(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlist), null, null, null,
                null, MediaStore.Audio.Playlists.Members.AUDIO_ID).loadInBackground();
        assertEquals(Arrays.asList("beta"), titles(inSet));
        // Loading a playlist leaves the collection's orphan row in place, so it still has 5 rows.
        assertEquals(5, collectionRows());

        new SongsLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null, MediaStore.Audio.Media._ID).loadInBackground();
        // Loading all audio drops the collection row for track 999.
        assertEquals(4, collectionRows());
    }

    @Test
    public void sortableCursorOrdersNumbersWithinTextAndIndexesDurations() {
        SortableMatrixCursor cursor = new SortableMatrixCursor(new String[]{"title", "bpm", "duration"}, 3);
        cursor.addRow(new String[]{"Track 10", "128", "185000"});
        cursor.addRow(new String[]{"track 9", "95", "60000"});
        cursor.addRow(new String[]{"Alpha", " ", "120000"});
        cursor.sortBy("title");
        // Numbers inside titles compare by value and case is ignored, so "track 9" comes before
        // "Track 10".
        assertEquals(Arrays.asList("Alpha", "track 9", "Track 10"), titles(cursor));
        assertArrayEquals(new String[]{"A", "T"}, cursor.getSections());
        cursor.sortBy("duration DESC");
        assertEquals(Arrays.asList("Track 10", "Alpha", "track 9"), titles(cursor));
        // Durations are in milliseconds: 185000 gives 3 min, 120000 gives 2 min and 60000 gives 1
        // min. Alpha, at position 1, falls in section 1.
        assertArrayEquals(new String[]{"3 min", "2 min", "1 min"}, cursor.getSections());
        assertEquals(1, cursor.getSectionForPosition(1));
    }

    private IndexedCursorLoader songs(String orderBy) {
        return new IndexedCursorLoader(context, CrossMediaStore.Collection.CONTENT_URI, CollectionUtils.songsColumnsProjection, "", null, orderBy);
    }

    private int collectionRows() {
        try (Cursor c = context.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private long genreId(String name) {
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null, "name = ?", new String[]{name}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(c.getColumnIndexOrThrow("_id"));
        }
    }

    /** The list's sections as its adapter builds them from the loader's rows. */
    private List<String> sections(String column, boolean ascending, ArrayList<String> rows) throws Exception {
        SongsAdapter adapter = new SongsAdapter(context, null, 0);
        adapter.indexSectionsForColumn(column, ascending, rows);
        // Indexing finishes off the test thread. This polls up to 100 times with 10 ms sleeps,
        // about one second, and idles the main looper each round so the posted result is
        // delivered.
        for (int i = 0; i < 100 && adapter.getSections() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(adapter.getSections() == null);
        return Arrays.asList((String[]) adapter.getSections());
    }

    private static List<String> titles(Cursor cursor) {
        List<String> titles = new ArrayList<String>();
        // Starting from position -1 reads the whole cursor even if it was already iterated.
        for (cursor.moveToPosition(-1); cursor.moveToNext(); )
            titles.add(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        return titles;
    }
}
