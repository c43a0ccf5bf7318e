/*
 * Exercises the app's content provider only through the application's ContentResolver. It checks
 * that each of the four tables keeps its rows through insert, read, update and delete, and that
 * unknown or wrongly shaped URIs raise IllegalArgumentException. It also checks that a repeated
 * collection track is ignored by insert but updated by bulk insert, and that history-track URIs
 * join a session's tracks to their source rows in play order. Helpers build a row per table index,
 * read one column, count rows and render a cursor as comparable "number title artist start_time"
 * text.
 */
package com.evlevan.crossdj.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.providers.CrossContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The content provider as the app's screens use it, through the ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * The MIME type getType must report for every table URI and for a session's tracks URI; row
     * URIs have no type.
     */
    private static final String DIR_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";
    /**
     * Every call in these tests goes through this resolver, so the provider is reached exactly as
     * the screens reach it.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void eachTableKeepsItsRowsThroughItsUris() {
        // tables and titles are parallel arrays, and index i is also passed to row(i, ...), so
        // their order must follow row's mapping: 0 collection, 1 cloud, 2 mixes, 3 history.
        Uri[] tables = {CrossMediaStore.Collection.CONTENT_URI, CrossMediaStore.CollectionCloud.CONTENT_URI,
                CrossMediaStore.MyMixes.CONTENT_URI, CrossMediaStore.History.CONTENT_URI};
        // History stores its text in "name"; the other three tables use "title".
        String[] titles = {"title", "title", "title", "name"};
        for (int i = 0; i < tables.length; i++) {
            ContentValues row = row(i, "First");
            Uri rowUri = resolver.insert(tables[i], row);
            // The returned URI must be the table URI with the new id appended, so it is rebuilt
            // from the parsed id and compared whole.
            assertEquals(ContentUris.withAppendedId(tables[i], ContentUris.parseId(rowUri)), rowUri);
            assertEquals(DIR_TYPE, resolver.getType(tables[i]));
            assertEquals("First", single(rowUri, titles[i]));

            ContentValues rename = new ContentValues();
            rename.put(titles[i], "Second");
            // Updates go through the table URI with an _id selection, because update on a row URI
            // is refused; exactly one row must change.
            assertEquals(1, resolver.update(tables[i], rename, "_id=?", new String[]{rowUri.getLastPathSegment()}));
            assertEquals("Second", single(rowUri, titles[i]));
            // Delete, unlike update, is accepted on the row URI, after which a count with no
            // selection shows the table empty.
            assertEquals(1, resolver.delete(rowUri, null, null));
            assertEquals(0, count(tables[i], null));
        }
    }

    @Test
    public void onlyTheKnownUriFormsAreServed() {
        Uri history = CrossMediaStore.History.CONTENT_URI;
        // A session's tracks URI is typed as a directory, while the history row URI below is
        // refused by getType.
        assertEquals(DIR_TYPE, resolver.getType(CrossMediaStore.HistoryTracks.getContentUri(4)));
        // Each refused call is queued as a Runnable so one loop checks them all; fail() throws an
        // AssertionError, which the catch does not take, so any call that succeeds fails the test.
        List<Runnable> refused = new ArrayList<Runnable>();
        // A path under the provider's own authority that matches none of its tables.
        final Uri unknown = Uri.parse("content://" + CrossContentProvider.AUTHORITY + "/playlists");
        // History row 4 does not need to exist: these calls are refused from the URI's shape
        // alone.
        final Uri rowUri = ContentUris.withAppendedId(history, 4);
        refused.add(() -> resolver.query(unknown, null, null, null, null));
        refused.add(() -> resolver.insert(unknown, new ContentValues()));
        refused.add(() -> resolver.delete(unknown, null, null));
        refused.add(() -> resolver.getType(unknown));
        // rows are changed through their table's URI only, and only tables have a type
        refused.add(() -> resolver.update(rowUri, new ContentValues(), null, null));
        refused.add(() -> resolver.getType(rowUri));
        // Insert is taken only on a table URI, never on a row URI.
        refused.add(() -> resolver.insert(rowUri, new ContentValues()));
        for (Runnable call : refused) {
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void aTrackIsAddedOnceAndBulkInsertUpdatesItByTrackId() {
        Uri collection = CrossMediaStore.Collection.CONTENT_URI;
        // row(0, ...) always carries track_id 5, so the next insert repeats the same track.
        resolver.insert(collection, row(0, "Take one"));
        // The same track again is ignored: the answer is the table's URI, not a row's.
        assertEquals(collection, resolver.insert(collection, row(0, "Take two")));
        ContentValues other = row(0, "Other");
        other.put("track_id", 6);
        // The bulk holds track 5 again, which updates the existing row's title, and a new track 6;
        // both values count, giving 2.
        assertEquals(2, resolver.bulkInsert(collection, new ContentValues[]{row(0, "Take three"), other}));
        assertEquals(2, count(collection, null));
        // Only one row is titled "Take three", so the bulk changed the first row instead of adding
        // a third with track_id 5.
        assertEquals(1, count(collection, "title='Take three'"));
    }

    @Test
    public void historyTracksJoinTheirTablesInPlayOrder() {
        // Two sessions and one row in each source table; track URIs name the source table by its
        // content URI string.
        long session = ContentUris.parseId(resolver.insert(CrossMediaStore.History.CONTENT_URI, row(3, "Friday")));
        long otherSession = ContentUris.parseId(resolver.insert(CrossMediaStore.History.CONTENT_URI, row(3, "Saturday")));
        long song = ContentUris.parseId(resolver.insert(CrossMediaStore.Collection.CONTENT_URI, row(0, "Song")));
        long mix = ContentUris.parseId(resolver.insert(CrossMediaStore.MyMixes.CONTENT_URI, row(2, "Mix")));
        long cloud = ContentUris.parseId(resolver.insert(CrossMediaStore.CollectionCloud.CONTENT_URI, row(1, "Stream")));
        String songUri = CrossMediaStore.Collection.CONTENT_URI.toString();
        Uri added = addTrack(session, songUri, song, 1000);
        // A track insert answers the session-and-table URI with the new track id appended.
        assertEquals(CrossMediaStore.HistoryTracks.getContentUri(session, songUri) + "/" + ContentUris.parseId(added), added.toString());
        // single reads every column with getString, so the stored 1000 comes back as "1000".
        assertEquals("1000", single(added, "start_time"));
        Uri mixTrack = addTrack(session, CrossMediaStore.MyMixes.CONTENT_URI.toString(), mix, 2000);
        addTrack(session, CrossMediaStore.CollectionCloud.CONTENT_URI.toString(), cloud, 3000);
        // The second session gets the same song to show that sessions do not see each other's
        // tracks.
        addTrack(otherSession, songUri, song, 500);

        Uri tracks = CrossMediaStore.HistoryTracks.getContentUri(session);
        // Tracks are numbered from 1 in start_time order. Title and artist come from the joined
        // source row: the mix row sets no artist yet reads "My Mix", and the collection and cloud
        // rows supply "artist".
        assertEquals("1 Song artist 1000, 2 Mix My Mix 2000, 3 Stream artist 3000", list(resolver.query(tracks, null, null, null, null)));
        // Columns of the tracks table alone are read from it, for the URI's session and table (all ref ids are 1 here).
        try (Cursor c = resolver.query(CrossMediaStore.HistoryTracks.getContentUri(session, CrossMediaStore.MyMixes.CONTENT_URI.toString()),
                new String[]{"start_time"}, "ref_id=?", new String[]{String.valueOf(mix)}, null)) {
            // ref_id is matched inside the URI's session and mixes table, so exactly the 2000
            // track is found.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(2000, c.getLong(0));
        }
        // Removing a track by the URI its insert gave closes the gap in the numbering.
        assertEquals(1, resolver.delete(mixTrack, null, null));
        assertEquals("1 Song artist 1000, 2 Stream artist 3000", list(resolver.query(tracks, null, null, null, null)));
        // The other session still holds only its own track, numbered 1.
        assertEquals("1 Song artist 500", list(resolver.query(CrossMediaStore.HistoryTracks.getContentUri(otherSession), null, null, null, null)));
    }

    @Test
    public void aHistoryTrackOrTableUriReadsOnlyItsTracks() {
        long session = ContentUris.parseId(resolver.insert(CrossMediaStore.History.CONTENT_URI, row(3, "Friday")));
        long song = ContentUris.parseId(resolver.insert(CrossMediaStore.Collection.CONTENT_URI, row(0, "Song")));
        long mix = ContentUris.parseId(resolver.insert(CrossMediaStore.MyMixes.CONTENT_URI, row(2, "Mix")));
        Uri songTrack = addTrack(session, CrossMediaStore.Collection.CONTENT_URI.toString(), song, 1000);
        addTrack(session, CrossMediaStore.MyMixes.CONTENT_URI.toString(), mix, 2000);
        // A single track's URI returns just that track, with the same joined columns as the
        // session list.
        assertEquals("1 Song artist 1000", list(resolver.query(songTrack, null, null, null, null)));
        assertEquals("2 Mix My Mix 2000", list(resolver.query(
                CrossMediaStore.HistoryTracks.getContentUri(session, CrossMediaStore.MyMixes.CONTENT_URI.toString()), null, null, null, null)));
    }

    /**
     * Inserts one play into a session for the source table at tableUri, with ref_id as that
     * table's row id; returns the URI the insert gave.
     */
    private Uri addTrack(long session, String tableUri, long refId, long startTime) {
        ContentValues track = new ContentValues();
        track.put("ref_id", refId);
        track.put("start_time", startTime);
        return resolver.insert(CrossMediaStore.HistoryTracks.getContentUri(session, tableUri), track);
    }

    /** A row for the table at index: 0 collection, 1 cloud, 2 mixes, 3 history. */
    private static ContentValues row(int table, String title) {
        // Collection rows share track_id 5, so repeated inserts count as the same track unless
        // overridden. Cloud rows get a track_code_id built from the title, artist is set only for
        // tables 0 and 1, and history rows need creation_time.
        ContentValues row = new ContentValues();
        row.put(table == 3 ? "name" : "title", title);
        if (table == 0)
            row.put("track_id", 5);
        if (table == 1)
            row.put("track_code_id", "sc-" + title);
        if (table < 2)
            row.put("artist", "artist");
        if (table == 3)
            row.put("creation_time", 0);
        return row;
    }

    private String single(Uri rowUri, String column) {
        // Asserts exactly one row and returns the column as text, whatever its stored type.
        try (Cursor c = resolver.query(rowUri, new String[]{column}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private int count(Uri uri, String selection) {
        // The cursor is closed by try-with-resources; a null selection counts every row.
        try (Cursor c = resolver.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Joins rows as "track_number title artist start_time" with ", " between them; an empty cursor
     * gives "". The cursor is closed here because callers pass query results inline.
     */
    private static String list(Cursor c) {
        StringBuilder s = new StringBuilder();
        while (c.moveToNext())
            s.append(s.length() > 0 ? ", " : "").append(c.getInt(c.getColumnIndexOrThrow("track_number"))).append(' ')
                    .append(c.getString(c.getColumnIndexOrThrow("title"))).append(' ').append(c.getString(c.getColumnIndexOrThrow("artist")))
                    .append(' ').append(c.getLong(c.getColumnIndexOrThrow("start_time")));
        c.close();
        return s.toString();
    }
}
