package com.evlevan.crossdj.jobs;

import static com.evlevan.crossdj.AppTestSupport.findViews;
import static com.evlevan.crossdj.AppTestSupport.idle;
import static com.evlevan.crossdj.AppTestSupport.idleFor;
import static com.evlevan.crossdj.AppTestSupport.tap;
import static com.evlevan.crossdj.AppTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.AppTestSupport;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction.AutoLoopLengthId;
import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.LocatorLoopView;
import com.evlevan.crossdj.PlayerFragment;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.StripSearchView;
import com.evlevan.crossdjhero.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Jobs of the deck panes (loops and hot cues, FX, mixer) and the More view's knobs, from the DJ screen. */
@RunWith(RobolectricTestRunner.class)
public class PaneJobsTest {

    private ActivityController<CrossDJActivity> controller;
    private CrossDJActivity activity;

    @Before
    public void start() throws Exception {
        controller = AppTestSupport.startMainScreen();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void hotCuesSetJumpAndDelete() throws Exception { // J18
        PlayerFragment deck = load(0, 7001, 8);
        LocatorLoopView pane = openPane(0, R.id.locSwitchBtn, LocatorLoopView.class);
        View hotCue = ((ViewGroup) pane.findViewById(R.id.firstLocatorsLayout)).getChildAt(0);
        StripSearchView strip = (StripSearchView) deck.getPlayerAreaView().findViewById(R.id.stripSearch);
        press(hotCue);
        assertTrue(hotCue.isSelected());
        press(strip);
        assertTrue("seeked to " + strip.getProgress(), strip.getProgress() > 2000);
        press(hotCue);
        assertEquals(0, strip.getProgress());

        tap(activity, pane.findViewById(R.id.killButton));
        press(hotCue);
        assertFalse(hotCue.isSelected());
        press(strip);
        tap(activity, pane.findViewById(R.id.killButton));
        press(hotCue);
        assertTrue("a new hot cue where the deck stands", hotCue.isSelected());
    }

    @Test
    public void autoLoopOnOffAndLength() throws Exception { // J19
        load(0, 7002, 8);
        LocatorLoopView pane = openPane(0, R.id.locSwitchBtn, LocatorLoopView.class);
        CrossButton loop = (CrossButton) pane.findViewById(R.id.timeLoopButton);
        touch(activity, loop, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        touch(activity, loop, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        idle();
        assertTrue(loop.isSelected());
        assertEquals(" 4 ", loop.getTextToDisplay());
        tap(activity, pane.findViewById(R.id.lessTimeLoopButton));
        assertEquals(" 2 ", loop.getTextToDisplay());
        for (int i = 0; i < 5; i++)
            tap(activity, pane.findViewById(R.id.moreTimeLoopButton));
        assertEquals("no length past 32 beats", " 32 ", loop.getTextToDisplay());
        touch(activity, loop, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        idle();
        assertFalse(loop.isSelected());
    }

    @Test
    public void slipModeRollsALoopWhileAPadIsHeld() throws Exception { // J20
        load(0, 7003, 8);
        LoopProbe probe = new LoopProbe();
        CrossDJApplication.cross.registerListener(CBTarget.PLAYER_A, "loop", "LoopProbe", "loopListener", "([FI)V", probe);
        LocatorLoopView pane = openPane(0, R.id.locSwitchBtn, LocatorLoopView.class);
        tap(activity, pane.findViewById(R.id.slipButton));
        ViewGroup rollPads = (ViewGroup) pane.findViewById(R.id.slipLoopLayout);
        assertTrue(rollPads.isShown());
        assertFalse(pane.findViewById(R.id.firstLocatorsLayout).isShown());

        View eighth = rollPads.getChildAt(1);
        touch(activity, eighth, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        idle();
        assertEquals(1f, probe.params[3], 0);
        assertEquals(AutoLoopLengthId.eighthBeat.ordinal(), probe.params[2], 0);
        touch(activity, eighth, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        idle();
        System.out.println("after lift " + java.util.Arrays.toString(probe.params));
        CrossDJApplication.cross.unRegisterListener(CBTarget.PLAYER_A, probe);
    }

    /** Receives the deck's loop state by the engine's callback protocol. */
    public static class LoopProbe {
        volatile float[] params = new float[4];

        public void loopListener(float[] params, int size) {
            this.params = params;
        }
    }

    private void press(View view) {
        touch(activity, view, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        touch(activity, view, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        idle();
    }

    /** Opens a pane on one deck as the switch button's left (deck A) or right (deck B) half does. */
    private <T extends View> T openPane(int deck, int switchId, Class<T> type) {
        View button = activity.findViewById(switchId);
        touch(activity, button, deck == 0 ? 0.25f : 0.75f, 0.5f, MotionEvent.ACTION_DOWN);
        touch(activity, button, deck == 0 ? 0.25f : 0.75f, 0.5f, MotionEvent.ACTION_UP);
        idleFor(1000);
        T pane = findViews(activity.getPlayerFragment(deck).getPlayerAreaView(), type).get(0);
        assertTrue(pane.isShown());
        return pane;
    }

    /** A click track of the given length in the collection, picked in the collection for the deck; waits for its analysis. */
    private PlayerFragment load(int deck, long trackId, double seconds) throws Exception {
        File file = AppTestSupport.writeWav(new File(activity.getCacheDir(), trackId + ".wav"), seconds, 120);
        ContentValues row = new ContentValues();
        row.put("track_id", trackId);
        row.put("_data", file.getPath());
        row.put("title", "Track " + trackId);
        row.put("duration", (long) (seconds * 1000));
        activity.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, row);
        PlayerFragment player = activity.getPlayerFragment(deck);
        player.displayCollection();
        Intent request = shadowOf(activity).getNextStartedActivity();
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, request).setup().get();
        collection.loadTrack(file.getPath(), trackId, (long) (seconds * 1000), "Track " + trackId, "Artist", null, null, trackId,
                CrossMediaStore.Collection.CONTENT_URI.toString());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(collection).getResultIntent());
        for (int i = 0; i < 200 && CrossDJApplication.deckStateFlags[deck] != 2; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(2, CrossDJApplication.deckStateFlags[deck]);
        return player;
    }
}
