/*
 * Tests SessionManager's history recording against the app's own content provider under
 * Robolectric. Before and after each test, the singleton is dropped through reflection, so every
 * test starts from a new SessionManager. A play is recorded by calling setReferenceInfo with a
 * collection row id, the collection URI and a deck, then updateHistorySessionWithNewTrack for that
 * deck. The play is closed by updateHistorySessionWithEndingTrack or finishSession. The helpers
 * insert collection rows, count provider rows and read back each recorded track's ref_id,
 * start_time and end_time.
 */
package com.evlevan.crossdj.utils;

import static com.evlevan.crossdj.AppTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evlevan.crossdj.CrossMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

/** The history sessions the decks feed, as rows in the app's provider. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    /**
     * The collection URI as a string, the form setReferenceInfo takes as the source of the
     * referenced track.
     */
    private static final String COLLECTION = CrossMediaStore.Collection.CONTENT_URI.toString();
    private SessionManager sessions;
    private ContentResolver resolver;

    @Before
    public void freshSessionManager() throws Exception {
        // This also runs before getInstance, so an instance left behind by another test class is
        // discarded as well.
        forgetInstance();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        sessions = SessionManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void forgetInstance() throws Exception {
        // Depends on the private static field being named sInstance; if it is renamed,
        // getDeclaredField throws and every test fails in setup.
        Field instance = SessionManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A collection row to refer to; returns its _id. */
    private long track(String title) {
        ContentValues row = new ContentValues();
        row.put("title", title);
        // The provider returns the new row's URI, and parseId takes its trailing _id.
        return ContentUris.parseId(resolver.insert(CrossMediaStore.Collection.CONTENT_URI, row));
    }

    private int count(Uri uri) {
        // try-with-resources closes the cursor even if getCount throws; only _id is projected
        // because only the row count is used.
        try (Cursor rows = resolver.query(uri, new String[]{"_id"}, null, null, null)) {
            return rows.getCount();
        }
    }

    /** ref_id, start_time and end_time of the session's tracks. */
    private long[][] tracks(long session) {
        try (Cursor rows = resolver.query(CrossMediaStore.HistoryTracks.getContentUri(session),
                new String[]{"ref_id", "start_time", "end_time"}, null, null, null)) {
            // The array has one entry per row, in the provider's order; each entry is {ref_id,
            // start_time, end_time}.
            long[][] values = new long[rows.getCount()][];
            for (int i = 0; rows.moveToNext(); i++)
                values[i] = new long[]{rows.getLong(0), rows.getLong(1), rows.getLong(2)};
            return values;
        }
    }

    @Test
    public void aPlayUnderTenSecondsIsDroppedAndALongerOneGetsItsEndTime() {
        // A deck without a picked track's reference records nothing.
        sessions.updateHistorySessionWithNewTrack(0);
        assertEquals(0, count(CrossMediaStore.History.CONTENT_URI));

        sessions.setReferenceInfo(track("Short"), COLLECTION, 0);
        sessions.updateHistorySessionWithNewTrack(0);
        // The first recorded track opens the session; its id is read from this field.
        long session = sessions.historySessionId;
        assertEquals(1, tracks(session).length);
        idleFor(5000);
        sessions.updateHistorySessionWithEndingTrack(0, false);
        // A 5000 ms play is below the ten-second threshold, so ending it deletes its row rather
        // than setting an end time.
        assertEquals(0, tracks(session).length);

        long played = track("Played");
        sessions.setReferenceInfo(played, COLLECTION, 0);
        sessions.updateHistorySessionWithNewTrack(0);
        // While a track is still playing, its end_time is -1.
        assertEquals(-1, tracks(session)[0][2]);
        idleFor(12000);
        sessions.updateHistorySessionWithEndingTrack(0, false);
        long[] track = tracks(session)[0];
        assertEquals(played, track[0]);
        // start_time counts from when the session opened: the first track opened it at 0, and this
        // track started 5000 ms later.
        assertEquals(5000, track[1]);
        assertTrue(track[2] > 0);
        // Dropping the short play did not close the session, so there is still only one history
        // row.
        assertEquals(1, count(CrossMediaStore.History.CONTENT_URI));
    }

    @Test
    public void aTrackStartedADayAfterTheSessionOpensANewSession() {
        long yesterday = track("Yesterday"), today = track("Today");
        sessions.setReferenceInfo(yesterday, COLLECTION, 0);
        sessions.updateHistorySessionWithNewTrack(0);
        long first = sessions.historySessionId;
        // 25 hours puts the next track more than a day after the session started.
        ShadowSystemClock.advanceBy(Duration.ofHours(25));

        sessions.setReferenceInfo(today, COLLECTION, 1);
        sessions.updateHistorySessionWithNewTrack(1);
        assertNotEquals(first, sessions.historySessionId);
        assertEquals(2, count(CrossMediaStore.History.CONTENT_URI));
        assertEquals(yesterday, tracks(first)[0][0]);
        long[] track = tracks(sessions.historySessionId)[0];
        assertEquals(today, track[0]);
        // The new session was opened by this track, so its start_time is 0.
        assertEquals(0, track[1]);
    }

    @Test
    public void finishingASessionKeepsItsShortPlaysAndDeletesItWhenEmpty() {
        sessions.setReferenceInfo(track("Last"), COLLECTION, 0);
        sessions.updateHistorySessionWithNewTrack(0);
        long session = sessions.historySessionId;
        idleFor(3000);
        sessions.finishSession();
        // -1 means that no session is open.
        assertEquals(-1, sessions.historySessionId);
        // After only 3000 ms, finishSession still gives the play an end time and keeps it, unlike
        // updateHistorySessionWithEndingTrack.
        assertTrue(tracks(session)[0][2] > 0);

        assertTrue(sessions.startNewSession(false, "Empty"));
        sessions.finishSession();
        // The session with no tracks is deleted when it finishes, so only the first session
        // remains.
        assertEquals(1, count(CrossMediaStore.History.CONTENT_URI));
    }
}
