/*
 * Drives a deck's CrossCollectionController against the collection content provider and watches
 * what reaches the engine through a probe registered on deck B's locator_state callback. The
 * helpers insert and cueLoops write and read rows, so each step checks both the stored cue_loops
 * string and the hot cues the probe hears after loadCueLoops. The controller is built with 1 while
 * the probe listens on PLAYER_B, so the test relies on index 1 reporting to that target. The
 * registration lives on the static CrossDJApplication.cross, which is why the After method removes
 * the probe.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cue, loop and hot cue string kept per track in the collection, and what a load gives the engine back. */
@RunWith(RobolectricTestRunner.class)
public class CrossCollectionControllerTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final HotCueProbe probe = new HotCueProbe();

    @After
    public void unregister() {
        CrossDJApplication.cross.unRegisterListener(CBTarget.PLAYER_B, probe);
    }

    @Test
    public void savedCuesLoopsAndHotCuesAreLoadedBackForTheirTrack() {
        // The method name "locatorListener" and the signature "([FI)V" must match
        // HotCueProbe.locatorListener(float[], int); renaming either breaks the callback.
        CrossDJApplication.cross.registerListener(CBTarget.PLAYER_B, "locator_state", "HotCueProbe", "locatorListener", "([FI)V", probe);
        insert(9001, null);
        CrossCollectionController deck = new CrossCollectionController(1, resolver);
        deck.setCurrentTrackIdAndTable("9001", CrossMediaStore.Collection.CONTENT_URI);
        // The row was inserted with a null cue_loops, and a locator report made before any
        // loadCueLoops leaves it null.
        deck.locatorStateListener(new float[]{2, 0.5f}, 2);
        assertNull("nothing stored before the track's own values reached the engine", cueLoops(9001));
        // Loading a row with no string sends no hot cue, so the probe keeps its all -1 start.
        deck.loadCueLoops();
        assertArrayEquals("a track with none sets no hot cue", NONE, probe.hotCues, 0);

        deck.locatorStateListener(new float[]{2, 0.25f}, 2);
        // In the stored string below, 1000 becomes MainLoopStart and 6 becomes MainLoopId; 500 and
        // the trailing 1 are not stored.
        deck.loopListener(new float[]{1000, 500, 6, 1}, 4);
        deck.cuePosListener(0.1);
        // After loop mode 1 is set, the next loop report is not written: the string still holds id
        // 6 at 1000, not id 2 at 3000.
        deck.loopModeListener(1);
        deck.loopListener(new float[]{3000, 250, 2, 1}, 4);
        // Locators are numbered 1 to 8 while the engine's slots run 0 to 7, so slot 2 at 0.25 is
        // stored as Locator3:0.25.
        assertEquals("slip rolls are not stored", "MainCue:0.1/MainLoopId:6/MainLoopStart:1000.0/Locator1:-1/Locator2:-1/Locator3:0.25"
                + "/Locator4:-1/Locator5:-1/Locator6:-1/Locator7:-1/Locator8:-1", cueLoops(9001));

        // A fresh controller on the same track reads the string back, and Locator3:0.25 reaches
        // the probe as slot 2.
        CrossCollectionController reloaded = new CrossCollectionController(1, resolver);
        reloaded.setCurrentTrackIdAndTable("9001", CrossMediaStore.Collection.CONTENT_URI);
        reloaded.loadCueLoops();
        assertEquals(0.25f, probe.hotCues[2], 0);

        // A row written with fewer entries is padded; a table without cue support stores nothing.
        insert(9002, "MainCue:0.5/MainLoopId:-1/MainLoopStart:-1/Locator1:0.75");
        reloaded.setCurrentTrackIdAndTable("9002", CrossMediaStore.Collection.CONTENT_URI);
        reloaded.loadCueLoops();
        // Locator1:0.75 fills slot 0, and the seven locators missing from the short string come
        // back as -1.
        assertArrayEquals(new float[]{0.75f, -1, -1, -1, -1, -1, -1, -1}, probe.hotCues, 0);
        // On the MyMixes table, both the load and the later locator report leave the collection
        // row for 9002 as it was written.
        reloaded.setCurrentTrackIdAndTable("9002", CrossMediaStore.MyMixes.CONTENT_URI);
        reloaded.loadCueLoops();
        reloaded.locatorStateListener(new float[]{0, 0.5f}, 2);
        assertEquals("MainCue:0.5/MainLoopId:-1/MainLoopStart:-1/Locator1:0.75", cueLoops(9002));
    }

    /**
     * Eight slots, one per hot cue, with -1 marking an empty slot; the probe clones it so its
     * writes never change NONE.
     */
    private static final float[] NONE = {-1, -1, -1, -1, -1, -1, -1, -1};

    /** Keeps deck B's hot cues as the engine reports them (-1: none), by its callback protocol. */
    public static class HotCueProbe {
        final float[] hotCues = NONE.clone();

        public void locatorListener(float[] params, int size) {
            // params[0] is the slot index and params[1] its position; size is not read, and an
            // index outside 0 to 7 would throw.
            hotCues[(int) params[0]] = params[1];
        }
    }

    private void insert(long trackId, String cueLoops) {
        // Only track_id and cue_loops are written; a null cueLoops leaves that column null.
        ContentValues row = new ContentValues();
        row.put("track_id", trackId);
        row.put("cue_loops", cueLoops);
        resolver.insert(CrossMediaStore.Collection.CONTENT_URI, row);
    }

    private String cueLoops(long trackId) {
        try (Cursor cursor = resolver.query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"cue_loops"}, "track_id = ?",
                new String[]{String.valueOf(trackId)}, null)) {
            // Reads only the first row matching the track id.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }
}
