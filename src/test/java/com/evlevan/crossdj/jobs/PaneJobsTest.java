/*
 * Robolectric tests that drive the DJ screen by touches and taps on the deck panes and the More
 * view. Each test checks the result on the views themselves (selection, strip progress, button
 * text, pixels of a knob's needle) or through probes registered on the engine's callback protocol.
 * Every test starts a fresh main screen in start, and close undoes the shared state. The load
 * helper builds a track and routes it through the collection screen's result. The openPane helper
 * opens a pane by touching one half of its switch button, and restart rebuilds the screen so tests
 * can check which settings are kept.
 */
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
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.OwnedItems;
import com.evlevan.crossdj.AppTestSupport;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction.AutoLoopLengthId;
import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.FxView;
import com.evlevan.crossdj.LocatorLoopView;
import com.evlevan.crossdj.MixerView;
import com.evlevan.crossdj.PlayerFragment;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.Knob;
import com.evlevan.crossdj.widgets.StripSearchView;
import com.evlevan.crossdjhero.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs of the deck panes (hot cues and loops, FX, mixer) and of the More view's knobs, from the DJ screen. */
@RunWith(RobolectricTestRunner.class)
public class PaneJobsTest {

    /**
     * Replaced by restart, so close always tears down whichever screen is current.
     */
    private ActivityController<CrossDJActivity> controller;
    private CrossDJActivity activity;
    /**
     * Each entry holds the target and the probe object that probe registered, so close can
     * unregister both.
     */
    private final List<Object[]> probes = new ArrayList<Object[]>();

    @Before
    public void start() throws Exception {
        controller = AppTestSupport.startMainScreen();
        activity = controller.get();
    }

    @After
    public void close() {
        // The engine is a static field shared by every test, so a probe left registered here would
        // keep receiving callbacks during later tests.
        for (Object[] probe : probes)
            CrossDJApplication.cross.unRegisterListener((CBTarget) probe[0], probe[1]);
        controller.pause().stop().destroy();
        // Purchases added by a test (the FX pack) are cleared and the inventory re-queried, so the
        // next test starts with nothing owned.
        OwnedItems.get().clear();
        CrossDJApplication.iabManager.queryInventory();
    }

    @Test
    public void hotCuesSetJumpAndDelete() throws Exception {
        // The new track sits at 0 ms, so the first press on an empty pad stores a hot cue there.
        PlayerFragment deck = load(0, 7001);
        LocatorLoopView pane = openPane(0, R.id.locSwitchBtn, LocatorLoopView.class);
        View hotCue = ((ViewGroup) pane.findViewById(R.id.firstLocatorsLayout)).getChildAt(0);
        StripSearchView strip = (StripSearchView) deck.getPlayerAreaView().findViewById(R.id.stripSearch);
        press(hotCue);
        assertTrue(hotCue.isSelected());
        // A press at the strip's centre seeks about halfway into the 8000 ms track, which is past
        // 2000.
        press(strip);
        assertTrue("seeked to " + strip.getProgress(), strip.getProgress() > 2000);
        press(hotCue);
        assertEquals("jumped back to the hot cue", 0, strip.getProgress());

        // In kill mode a press on a set pad deletes its cue instead of jumping. Tapping kill again
        // leaves that mode, so the next press sets the cue anew.
        tap(activity, pane.findViewById(R.id.killButton));
        press(hotCue);
        assertFalse(hotCue.isSelected());
        tap(activity, pane.findViewById(R.id.killButton));
        press(hotCue);
        assertTrue("set again out of the kill mode", hotCue.isSelected());
    }

    @Test
    public void quantizeSnapsNewHotCuesToTheBeatAndIsKept() throws Exception {
        View more = activity.findViewById(R.id.moreBtn);
        tap(activity, more);
        tap(activity, activity.findViewById(R.id.quantizeButton));
        assertTrue(activity.findViewById(R.id.quantizeButton).isSelected());
        tap(activity, more);
        LocatorLoopView pane = openPane(0, R.id.locSwitchBtn, LocatorLoopView.class);
        // At 120 BPM a beat lasts 500 ms, so with quantize on a cue asked for at 1200 snaps to the
        // nearer beat, 1000, rather than 1500.
        assertEquals("set on a 120 BPM beat", 1000, hotCueSetAt(pane, 7005, 1200));
        tap(activity, more);
        tap(activity, activity.findViewById(R.id.quantizeButton));
        tap(activity, more);
        // Each call loads a new track id, so the pad starts empty and no earlier cue is reused.
        assertEquals("off: where the deck was", 1200, hotCueSetAt(pane, 7006, 1200));

        tap(activity, more);
        // Quantize is turned back on and then forced off in the engine only. The check after
        // restart therefore proves that the kept setting is read back and pushed to the engine
        // again.
        tap(activity, activity.findViewById(R.id.quantizeButton));
        // A new run of the app, whose engine starts with quantize off.
        CrossDJApplication.cross.setSnapAndQuantize(false);
        restart();
        assertTrue("kept", activity.findViewById(R.id.quantizeButton).isSelected());
        tap(activity, activity.findViewById(R.id.moreBtn));
        pane = openPane(0, R.id.locSwitchBtn, LocatorLoopView.class);
        assertEquals(1000, hotCueSetAt(pane, 7007, 1200));
    }

    @Test
    public void autoLoopOnOffAndLength() throws Exception {
        load(0, 7002);
        LocatorLoopView pane = openPane(0, R.id.locSwitchBtn, LocatorLoopView.class);
        CrossButton loop = (CrossButton) pane.findViewById(R.id.timeLoopButton);
        // A full down and up turns the auto loop on.
        touch(activity, loop, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        touch(activity, loop, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        idle();
        assertTrue(loop.isSelected());
        // Twelve taps are more than enough to reach the top, and the text stays at 32. One tap of
        // less then gives 16, so each step halves or doubles the length.
        for (int i = 0; i < 12; i++)
            tap(activity, pane.findViewById(R.id.moreTimeLoopButton));
        assertEquals("no length past 32 beats", " 32 ", loop.getTextToDisplay());
        tap(activity, pane.findViewById(R.id.lessTimeLoopButton));
        assertEquals(" 16 ", loop.getTextToDisplay());
        // A down alone, without an up, turns the loop off.
        touch(activity, loop, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        idle();
        assertFalse(loop.isSelected());
    }

    @Test
    public void slipModeRollsALoopWhileAPadIsHeld() throws Exception {
        load(0, 7003);
        // The assertions below read the loop callback's array this way: index 3 is the on/off flag
        // and index 2 is the ordinal of the length id.
        LoopProbe loop = probe(CBTarget.PLAYER_A, "loop", "loopListener", "([FI)V", new LoopProbe());
        ValueProbe loopMode = probe(CBTarget.PLAYER_A, "loop_mode", "intListener", "(I)V", new ValueProbe());
        LocatorLoopView pane = openPane(0, R.id.locSwitchBtn, LocatorLoopView.class);
        tap(activity, pane.findViewById(R.id.slipButton));
        ViewGroup rollPads = (ViewGroup) pane.findViewById(R.id.slipLoopLayout);
        assertTrue(rollPads.isShown());
        assertFalse(pane.findViewById(R.id.firstLocatorsLayout).isShown());
        // The engine hears loop mode 1 while slip mode is on and 0 after it is left. The pads swap
        // from hot cues to roll pads in the same step.
        assertEquals(1, loopMode.value, 0);

        // The second roll pad asks for an eighth-beat roll. It rolls only while the finger is
        // down.
        View eighth = rollPads.getChildAt(1);
        touch(activity, eighth, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        idle();
        assertEquals("rolling", 1f, loop.params[3], 0);
        assertEquals(AutoLoopLengthId.eighthBeat.ordinal(), loop.params[2], 0);
        touch(activity, eighth, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        idle();
        assertEquals("the roll ends with the finger", 0f, loop.params[3], 0);

        tap(activity, pane.findViewById(R.id.slipButton));
        assertTrue(pane.findViewById(R.id.firstLocatorsLayout).isShown());
        assertEquals(0, loopMode.value, 0);
    }

    @Test
    public void cuesLoopsAndHotCuesComeBackWithTheirTrack() throws Exception {
        PlayerFragment deck = load(0, 7004);
        LocatorLoopView pane = openPane(0, R.id.locSwitchBtn, LocatorLoopView.class);
        // The second pad is the one stored as Locator2 in the track's cue_loops text.
        View hotCue2 = ((ViewGroup) pane.findViewById(R.id.firstLocatorsLayout)).getChildAt(1);
        CrossButton loop = (CrossButton) pane.findViewById(R.id.timeLoopButton);
        press(deck.getPlayerAreaView().findViewById(R.id.stripSearch));
        press(hotCue2);
        touch(activity, loop, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        tap(activity, pane.findViewById(R.id.lessTimeLoopButton));
        String loopLength = loop.getTextToDisplay();
        String stored = cueLoops(7004);
        // The stored text must hold a loop id, a loop start that does not begin with 0, and
        // Locator2 as a nonzero fraction below 1.
        assertTrue(stored, stored.matches(".*MainLoopId:\\d+/MainLoopStart:[1-9].*/Locator2:0\\.[1-9].*"));

        // Another track clears the pads, and its loop length is changed so that the reload below
        // shows the first track's own length coming back.
        load(0, 7005);
        assertFalse(hotCue2.isSelected());
        tap(activity, pane.findViewById(R.id.moreTimeLoopButton));
        tap(activity, pane.findViewById(R.id.moreTimeLoopButton));

        load(0, 7004);
        assertTrue(hotCue2.isSelected());
        assertEquals(loopLength, loop.getTextToDisplay());
    }

    @Test
    public void lockedFxPackAsksTheStoreThenItsEffectPlays() throws Exception {
        FxView fx = openPane(0, R.id.fxSwitchBtn, FxView.class);
        TextView fxButton = (TextView) fx.findViewById(R.id.toggleFxList);
        ListView list = (ListView) fx.findViewById(R.id.fxList);
        String before = fxButton.getText().toString();
        tap(activity, fxButton);
        idleFor(100);
        assertTrue(list.isShown());
        // Echo belongs to the pack fx_pack_delayfilter. While it is not owned, the tap leaves the
        // button text unchanged and only a refused purchase appears in the log.
        tapRow(list, "Echo");
        assertEquals("the locked effect is not chosen", before, fxButton.getText().toString());
        assertTrue(logged("Purchase of fx_pack_delayfilter refused"));

        // Owning the pack and re-querying the inventory unlocks it. The same tap then chooses Echo
        // and closes the list.
        OwnedItems.get().add("fx_pack_delayfilter");
        CrossDJApplication.iabManager.queryInventory();
        tapRow(list, "Echo");
        assertEquals("Echo", fxButton.getText().toString());
        assertFalse(list.isShown());
    }

    @Test
    public void xyPadPlaysTheEffectAndHoldKeepsIt() throws Exception {
        ValueProbe enabled = probe(CBTarget.FX_A, "fx_enabled", "intListener", "(I)V", new ValueProbe());
        LoopProbe xy = probe(CBTarget.FX_A, "xy", "loopListener", "([FI)V", new LoopProbe());
        FxView fx = openPane(0, R.id.fxSwitchBtn, FxView.class);
        View pad = fx.findViewById(R.id.fxSurfaceView);
        touch(activity, pad, 0.25f, 0.25f, MotionEvent.ACTION_DOWN);
        // The effect is enabled only while the finger is down.
        assertEquals(1, enabled.value, 0);
        assertEquals(0.25, xy.params[0], 0.02);
        // The pad's y runs upward, so a touch at a quarter of the height from the top gives 0.75.
        assertEquals(0.75, xy.params[1], 0.02);
        touch(activity, pad, 0.25f, 0.25f, MotionEvent.ACTION_UP);
        assertEquals(0, enabled.value, 0);

        // With hold on, lifting the finger keeps the effect enabled. Turning hold off disables it
        // at once.
        tap(activity, fx.findViewById(R.id.toggleHoldOn));
        touch(activity, pad, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        touch(activity, pad, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        assertEquals("held after the finger left", 1, enabled.value, 0);
        tap(activity, fx.findViewById(R.id.toggleHoldOn));
        assertEquals(0, enabled.value, 0);
    }

    @Test
    public void channelVolumeAndEqReachTheMixer() throws Exception {
        MixerView mixer = openPane(0, R.id.mixSwitchBtn, MixerView.class);
        int[] sliders = {R.id.gainSlider, R.id.eqLowSlider, R.id.eqMidSlider, R.id.eqHiSlider};
        String[] params = {"volumeA", "bassA", "midA", "trebleA"};
        float[] touched = {0.2f, 0.9f, 0.4f, 0.3f};
        for (int i = 0; i < sliders.length; i++) {
            // Each slider gets its own probe. Earlier probes stay registered until close.
            ValueProbe probe = probe(CBTarget.MIXER, params[i], "doubleListener", "(D)V", new ValueProbe());
            touch(activity, mixer.findViewById(sliders[i]), 0.5f, touched[i], MotionEvent.ACTION_DOWN);
            touch(activity, mixer.findViewById(sliders[i]), 0.5f, touched[i], MotionEvent.ACTION_UP);
            // Slider values run from the bottom. For example, a touch at 0.2 of the height from
            // the top gives about 0.8, within 0.1.
            assertEquals(params[i], 1 - touched[i], probe.value, 0.1);
        }
    }

    @Test
    public void headphoneCueAndItsMixAndVolume() throws Exception {
        // The mix mode is stored before the mixer pane opens.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("audio_mix_mode", 1).commit();
        MixerView mixer = openPane(0, R.id.mixSwitchBtn, MixerView.class);
        View monitor = mixer.findViewById(R.id.cueMonitorButton);
        tap(activity, monitor);
        assertTrue("deck A in the headphones", monitor.isSelected());
        tap(activity, monitor);
        assertFalse(monitor.isSelected());

        tap(activity, activity.findViewById(R.id.moreBtn));
        ValueProbe mix = probe(CBTarget.MIXER, "monitorMix", "doubleListener", "(D)V", new ValueProbe());
        ValueProbe volume = probe(CBTarget.MIXER, "monitorVol", "doubleListener", "(D)V", new ValueProbe());
        // The cue mix and cue volume knobs sit in the More view, opened just above.
        turnUp(activity.findViewById(R.id.monitorMix));
        turnUp(activity.findViewById(R.id.monitorVol));
        assertTrue("cue mix " + mix.value, mix.value > 0.1);
        assertTrue("cue volume " + volume.value, volume.value > 0.1);
    }

    @Test
    public void gainKnobsAndMasterVolume() throws Exception {
        tap(activity, activity.findViewById(R.id.moreBtn));
        ValueProbe gainA = probe(CBTarget.MIXER, "gainA", "doubleListener", "(D)V", new ValueProbe());
        ValueProbe gainB = probe(CBTarget.MIXER, "gainB", "doubleListener", "(D)V", new ValueProbe());
        turnUp(activity.findViewById(R.id.gainA));
        assertTrue("gain A " + gainA.value, gainA.value > 0.1);
        // The value -1 is the probe's start value, so it shows that no gainB callback came.
        assertEquals("gain B untouched", -1, gainB.value, 0);

        // The master knob starts at the music volume the device has (11 of 15) and turns it up from there.
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
        restart();
        Knob master = (Knob) activity.findViewById(R.id.gainMaster);
        // With music volume 11 on the device, the needle sits at 11/15 of its sweep.
        assertTrue(needleAt(master, 11 / 15.0));
        turnUp(master);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue("music volume " + volume, volume > 11);
        assertTrue("the needle follows", needleAt(master, volume / 15.0));
    }

    @Test
    public void gainsKeepTheirValuesAcrossARestart() throws Exception {
        tap(activity, activity.findViewById(R.id.moreBtn));
        // A gain never turned starts at 0.5.
        assertTrue("a new gain sits at the centre, its needle too", needleAt((Knob) activity.findViewById(R.id.gainA), 0.5));
        ValueProbe gainA = probe(CBTarget.MIXER, "gainA", "doubleListener", "(D)V", new ValueProbe());
        turnUp(activity.findViewById(R.id.gainA));
        double turned = gainA.value;
        assertTrue("turned up: " + turned, turned > 0.6);
        assertTrue(needleAt((Knob) activity.findViewById(R.id.gainA), turned));

        // Clearing the probe before restart makes the next assertion prove that a callback carried
        // the kept gain during start-up.
        gainA.value = -1;
        restart();
        assertEquals("the mixer gets the kept gain at the start", turned, gainA.value, 1e-6);
        assertTrue(needleAt((Knob) activity.findViewById(R.id.gainA), turned));
        assertTrue(needleAt((Knob) activity.findViewById(R.id.gainB), 0.5));
    }

    @Test
    public void aGainTurnTheParentCancelsIsKeptAcrossARestart() throws Exception {
        tap(activity, activity.findViewById(R.id.moreBtn));
        ValueProbe gainA = probe(CBTarget.MIXER, "gainA", "doubleListener", "(D)V", new ValueProbe());
        View knob = activity.findViewById(R.id.gainA);
        touch(activity, knob, 0.5f, 0.8f, MotionEvent.ACTION_DOWN);
        touch(activity, knob, 0.5f, 0.5f, MotionEvent.ACTION_MOVE);
        touch(activity, knob, 0.5f, 0.2f, MotionEvent.ACTION_MOVE);
        // A cancel instead of an up, as when a parent view takes over the gesture. The turn
        // already made must still be kept.
        touch(activity, knob, 0.5f, 0.2f, MotionEvent.ACTION_CANCEL);
        idle();
        double turned = gainA.value;
        assertTrue("turned up: " + turned, turned > 0.6);

        restart();
        assertTrue(needleAt((Knob) activity.findViewById(R.id.gainA), turned));
    }

    /** Receives a value by the engine's callback protocol, as the app's views do. */
    public static class ValueProbe {
        /**
         * Starts at -1 so a test can tell that no callback has come yet. volatile makes a write
         * from any thread visible to the test thread.
         */
        volatile double value = -1;

        /**
         * Its name and its (I)V signature are what probe passes for int events.
         */
        public void intListener(int value) {
            this.value = value;
        }

        /**
         * Matches the doubleListener name and the (D)V signature used for the mixer events.
         */
        public void doubleListener(double value) {
            this.value = value;
        }
    }

    /** Receives a float array by the engine's callback protocol. */
    public static class LoopProbe {
        /**
         * Four zeros until the first callback, so indexes 0 to 3 can be read at once. The
         * callback's own array then replaces it.
         */
        volatile float[] params = new float[4];

        /**
         * size is not used. Only the array is kept.
         */
        public void loopListener(float[] params, int size) {
            this.params = params;
        }
    }

    /**
     * Registers the probe with the engine by its class's simple name, the method name and a
     * JNI-style signature, and records it for close.
     */
    private <T> T probe(CBTarget target, String event, String method, String signature, T probe) {
        CrossDJApplication.cross.registerListener(target, event, probe.getClass().getSimpleName(), method, signature, probe);
        probes.add(new Object[]{target, probe});
        return probe;
    }

    /**
     * idle runs the work the touch posted before the test reads any state.
     */
    private void press(View view) {
        touch(activity, view, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        touch(activity, view, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        idle();
    }

    /** Loads a track on deck A, sets its first hot cue at the position, then jumps back to it from the end: where it lies. */
    private int hotCueSetAt(LocatorLoopView pane, long trackId, double positionMs) throws Exception {
        PlayerFragment deck = load(0, trackId);
        View hotCue = ((ViewGroup) pane.findViewById(R.id.firstLocatorsLayout)).getChildAt(0);
        CrossDJApplication.cross.setPlayerParameter(0, PlayerParameter.SEEK_TO, positionMs);
        press(hotCue);
        CrossDJApplication.cross.setPlayerParameter(0, PlayerParameter.SEEK_TO, 7000);
        press(hotCue);
        return ((StripSearchView) deck.getPlayerAreaView().findViewById(R.id.stripSearch)).getProgress();
    }

    /** Closes the DJ screen and starts the app again, its More view open. */
    private void restart() throws Exception {
        // The old screen is destroyed before the new one starts.
        controller.pause().stop().destroy();
        controller = AppTestSupport.startMainScreen();
        activity = controller.get();
        // The More view is opened because tests check its knobs and its quantize button after a
        // restart.
        tap(activity, activity.findViewById(R.id.moreBtn));
    }

    /** Whether the knob, drawn as the screen shows it, has its needle where the value lies on its 280 degree sweep. */
    private static boolean needleAt(Knob knob, double value) {
        Bitmap shot = Bitmap.createBitmap(knob.getWidth(), knob.getHeight(), Bitmap.Config.ARGB_8888);
        knob.draw(new Canvas(shot));
        double angle = Math.toRadians(-140 + 280 * value), reach = 0.15 * knob.getHeight();
        int x = (int) Math.round(knob.getHeight() / 2.0 + reach * Math.sin(angle));
        int y = (int) Math.round(knob.getHeight() / 2.0 - reach * Math.cos(angle));
        return Color.red(shot.getPixel(x, y)) > 0xc0;
    }

    /** An upward drag on a knob, as a finger turns it. */
    private void turnUp(View knob) {
        touch(activity, knob, 0.5f, 0.8f, MotionEvent.ACTION_DOWN);
        touch(activity, knob, 0.5f, 0.5f, MotionEvent.ACTION_MOVE);
        touch(activity, knob, 0.5f, 0.2f, MotionEvent.ACTION_MOVE);
        touch(activity, knob, 0.5f, 0.2f, MotionEvent.ACTION_UP);
        idle();
    }

    /**
     * Only rows laid out as children are searched. A name not found fails the test.
     */
    private void tapRow(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.fxName)).getText().toString())) {
                press(list.getChildAt(i));
                // Waits so the store's reply, or the choice of the effect, is handled before the
                // test checks.
                idleFor(300);
                return;
            }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Scans every Robolectric log item for a substring. Items with no message are skipped.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg != null && item.msg.contains(text))
                return true;
        return false;
    }

    /**
     * Reads the cue_loops text kept for the track in the collection. The assertion fails if no row
     * exists, and the cursor is closed on each path.
     */
    private String cueLoops(long trackId) {
        try (Cursor cursor = activity.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"cue_loops"},
                "track_id = ?", new String[]{String.valueOf(trackId)}, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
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

    /** An 8 s click track in the collection, picked there for the deck; waits for its analysis. */
    private PlayerFragment load(int deck, long trackId) throws Exception {
        File file = AppTestSupport.writeWav(new File(activity.getCacheDir(), trackId + ".wav"), 8, 120);
        ContentValues row = new ContentValues();
        row.put("track_id", trackId);
        row.put("_data", file.getPath());
        row.put("title", "Track " + trackId);
        row.put("duration", 8000);
        activity.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, row);
        PlayerFragment player = activity.getPlayerFragment(deck);
        // Reset to empty so the wait below cannot see the analysis flag left by a previous track.
        CrossDJApplication.deckStateFlags[deck] = CrossDJApplication.dsEmpty;
        player.displayCollection();
        Intent request = shadowOf(activity).getNextStartedActivity();
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, request).setup().get();
        collection.loadTrack(file.getPath(), trackId, 8000, "Track " + trackId, "Artist", null, null, trackId,
                CrossMediaStore.Collection.CONTENT_URI.toString());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(collection).getResultIntent());
        // Polls up to 250 times, 20 ms each (about 5 s), running posted work between polls, until
        // analysis is done.
        for (int i = 0; i < 250 && CrossDJApplication.deckStateFlags[deck] != CrossDJApplication.dsAnalysisDone; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("analysed", CrossDJApplication.dsAnalysisDone, CrossDJApplication.deckStateFlags[deck]);
        return player;
    }
}
