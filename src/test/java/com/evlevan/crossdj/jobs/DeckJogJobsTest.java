/*
 * Drives the DJ screen's jog wheel, pitch controls, main waveform and beat-grid editor under
 * Robolectric. Touch points are built from angles and radii on the jog, or from fractions of a
 * view, and are sent as single touches or as timed multi-finger events. Effects are read from the
 * sync button's bpm, the time readout, the seek strip's progress in milliseconds, the sync meter's
 * angle, or from pixels the jog draws. Deck A's 120 bpm click track of 8000 ms is the usual
 * subject, and preferences are committed just before the gesture that should use them.
 */
package com.evlevan.crossdj.jobs;

import static com.evlevan.crossdj.AppTestSupport.idle;
import static com.evlevan.crossdj.AppTestSupport.idleFor;
import static com.evlevan.crossdj.AppTestSupport.tap;
import static com.evlevan.crossdj.AppTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.evlevan.crossdj.AppTestSupport;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.PlayerFragment;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.WaveformLayout;
import com.evlevan.crossdjhero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jog wheel, pitch and waveform jobs of the DJ screen. */
@RunWith(RobolectricTestRunner.class)
public class DeckJogJobsTest extends DeckScreenTest {

    /** A point on the jog (fractions of its view) at the given angle, counter-clockwise from the right, and radius (of the wheel's size). */
    private static float[] onJog(View jog, double degrees, double radius) {
        // Radii are measured against the shorter side, so the same radius lands on the wheel in a
        // view of any shape.
        float size = Math.min(jog.getWidth(), jog.getHeight());
        double x = jog.getWidth() / 2f + radius * size * Math.cos(Math.toRadians(degrees));
        // Screen y grows downward, so the sine term is subtracted and positive angles turn
        // counter-clockwise.
        double y = jog.getHeight() / 2f - radius * size * Math.sin(Math.toRadians(degrees));
        // On a 200 x 200 view, 90 degrees at radius 0.38 is x 100, y 100 - 76 = 24, returned as
        // 0.5 and 0.12.
        return new float[]{(float) (x / jog.getWidth()), (float) (y / jog.getHeight())};
    }

    private void touchJog(View jog, double degrees, double radius, int action) {
        float[] at = onJog(jog, degrees, radius);
        touch(activity, jog, at[0], at[1], action);
    }

    private double shownBpm(PlayerFragment deck) {
        // Parses the button text, such as 120.0, into a number.
        return Double.parseDouble(syncButtonText(deck));
    }

    @Test
    public void scratchingTheJogRingMovesTheTrack() throws Exception {
        // The jog of an empty deck opens the collection instead.
        View emptyJog = view(activity.getPlayerFragment(1), R.id.jogWheel);
        touchJog(emptyJog, 0, 0.38, MotionEvent.ACTION_DOWN);
        touchJog(emptyJog, 0, 0.38, MotionEvent.ACTION_UP);
        // The collection screen was started by the touch on the empty deck's jog.
        assertEquals(CollectionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PlayerFragment deck = loadAnalysed(0, 121, 120);
        View jog = view(deck, R.id.jogWheel);
        // The ring at radius 0.38 scratches; the centre is kept for bend and tempo.
        touchJog(jog, 0, 0.38, MotionEvent.ACTION_DOWN);
        // One clockwise turn in 30 degree steps: 360 x 8 ms = 2880 ms forward.
        for (int degrees = -30; degrees >= -360; degrees -= 30)
            touchJog(jog, degrees, 0.38, MotionEvent.ACTION_MOVE);
        // The deck moves 2880 ms forward, leaving 8000 - 2880 = 5120 ms, shown as -0:05.
        touchJog(jog, -360, 0.38, MotionEvent.ACTION_UP);
        idle();
        assertEquals("-0:05", timeText(deck));
    }

    @Test
    public void nudgingAboveTheJogCentreSlowsTheTempoAndADoubleTapResetsIt() throws Exception {
        PlayerFragment deck = loadAnalysed(0, 131, 120);
        View jog = view(deck, R.id.jogWheel);
        // Radius 0 is the centre, 0.5 and 0.5 of the view.
        float[] centre = onJog(jog, 0, 0);
        // This fingers variant takes an event time, so the later taps can be timed against each
        // other.
        fingers(jog, MotionEvent.ACTION_DOWN, 0, centre);
        long time = 10;
        // Up out of the centre into TEMPO mode, then a quarter turn counter-clockwise.
        for (int degrees = 100; degrees <= 190; degrees += 10, time += 10)
            fingers(jog, MotionEvent.ACTION_MOVE, time, onJog(jog, degrees, 0.38));
        fingers(jog, MotionEvent.ACTION_UP, time, onJog(jog, 190, 0.38));
        idle();
        // The message shows the bpm text if the tempo did not drop.
        assertTrue(syncButtonText(deck), shownBpm(deck) < 120);

        // Two taps on the centre with 70 ms between the first release and the second press make
        // the double tap.
        fingers(jog, MotionEvent.ACTION_DOWN, 1000, centre);
        fingers(jog, MotionEvent.ACTION_UP, 1030, centre);
        fingers(jog, MotionEvent.ACTION_DOWN, 1100, centre);
        fingers(jog, MotionEvent.ACTION_UP, 1130, centre);
        idle();
        assertEquals("120.0", syncButtonText(deck));
    }

    @Test
    public void draggingFromTheJogCentreToItsEdgeBends() throws Exception {
        PlayerFragment deck = loadAnalysed(0, 141, 120);
        View jog = view(deck, R.id.jogWheel);
        // A press at the centre alone writes no label yet.
        touchJog(jog, 0, 0, MotionEvent.ACTION_DOWN);
        assertEquals(0, labelPixelsAboveCentre(jog));
        // Dragging left from the centre out to 0.3 and then 0.4 of the wheel's size puts the jog
        // into bend.
        touchJog(jog, 180, 0.3, MotionEvent.ACTION_MOVE);
        touchJog(jog, 180, 0.4, MotionEvent.ACTION_MOVE);
        // The engine stand-in keeps no bend (it plays no audio): the jog's BEND label is what shows it.
        assertTrue(labelPixelsAboveCentre(jog) > 20);
        // Lifting the finger ends the bend and clears the label.
        touchJog(jog, 180, 0.4, MotionEvent.ACTION_UP);
        assertEquals(0, labelPixelsAboveCentre(jog));
    }

    @Test
    public void aBendCancelledByTheScreenEndsTheBend() throws Exception {
        PlayerFragment deck = loadAnalysed(0, 141, 120);
        View jog = view(deck, R.id.jogWheel);
        touchJog(jog, 0, 0, MotionEvent.ACTION_DOWN);
        touchJog(jog, 180, 0.3, MotionEvent.ACTION_MOVE);
        touchJog(jog, 180, 0.4, MotionEvent.ACTION_MOVE);
        assertTrue(labelPixelsAboveCentre(jog) > 20);
        // A cancel ends the bend and clears the label the same way a lift does.
        touchJog(jog, 180, 0.4, MotionEvent.ACTION_CANCEL);
        assertEquals(0, labelPixelsAboveCentre(jog));
    }

    /** Pixels in deck A's colour between the jog's inner circle top and its centre, where BEND and TEMPO are written. */
    private static int labelPixelsAboveCentre(View jog) {
        Bitmap bitmap = Bitmap.createBitmap(jog.getWidth(), jog.getHeight(), Bitmap.Config.ARGB_8888);
        jog.draw(new Canvas(bitmap));
        // On a 200 x 200 view the rows run from 40 to 10 px above the centre and the columns 40 px
        // either side, 30 x 80 = 2400 pixels.
        int size = Math.min(jog.getWidth(), jog.getHeight()), count = 0;
        for (int y = jog.getHeight() / 2 - size / 5; y < jog.getHeight() / 2 - size / 20; y++)
            for (int x = jog.getWidth() / 2 - size / 5; x < jog.getWidth() / 2 + size / 5; x++)
                if (bitmap.getPixel(x, y) == CrossUtils.getPlayerColor(0))
                    count++;
        return count;
    }

    @Test
    public void onATabletPitchOpensEachDecksPitchSliderWithinTheChosenRange() throws Exception {
        // Settings keeps the pitch slider range on tablets only; a phone keeps pitch on the jog wheel.
        controller.pause().stop().destroy();
        controller = AppTestSupport.startMainScreen("+sw800dp-w1280dp-h800dp-land-mdpi", null);
        activity = controller.get();
        PlayerFragment deck = loadAnalysed(0, 151, 120);
        View pitch = activity.findViewById(R.id.pitchSwitchBtn);
        // A tap on the right of the pitch switch, then one on its left.
        touch(activity, pitch, 0.75f, 0.5f, MotionEvent.ACTION_DOWN);
        touch(activity, pitch, 0.75f, 0.5f, MotionEvent.ACTION_UP);
        touch(activity, pitch, 0.25f, 0.5f, MotionEvent.ACTION_DOWN);
        touch(activity, pitch, 0.25f, 0.5f, MotionEvent.ACTION_UP);
        idleFor(1000);
        // Deck B's pitch view and deck A's slider both show.
        assertTrue(view(activity.getPlayerFragment(1), R.id.pitchView).isShown());
        View slider = view(deck, R.id.pitchSlider);
        assertTrue(slider.isShown());

        // With a 10 % range, the slider's left end gives 120 x 1.10 = 132.0.
        prefs.edit().putInt("pitch_slider_range", 10).commit();
        touch(activity, slider, 0.01f, 0.5f, MotionEvent.ACTION_DOWN);
        idle();
        assertEquals("132.0", syncButtonText(deck));

        // With a 4 % range, the right end gives 120 x 0.96 = 115.2.
        prefs.edit().putInt("pitch_slider_range", 4).commit();
        touch(activity, slider, 0.99f, 0.5f, MotionEvent.ACTION_DOWN);
        idle();
        assertEquals("115.2", syncButtonText(deck));
    }

    /** A tap on the sync meter at the top centre, which shows or hides the main waveform. */
    private WaveformLayout tapSyncMeter() {
        tap(activity, activity.findViewById(R.id.syncMeter));
        return (WaveformLayout) activity.findViewById(R.id.waveformLayout);
    }

    /** A one-finger drag across the waveform between fractions of its width; returns how far the deck moved (ms). */
    private int scratch(WaveformLayout waveform, PlayerFragment deck, float from, float to) {
        SeekBar strip = (SeekBar) view(deck, R.id.stripSearch);
        // The strip's progress counts milliseconds: 6000 at 0.75 of the 8000 ms track.
        int before = strip.getProgress();
        touch(activity, waveform, from, 0.5f, MotionEvent.ACTION_DOWN);
        touch(activity, waveform, to, 0.5f, MotionEvent.ACTION_MOVE);
        touch(activity, waveform, to, 0.5f, MotionEvent.ACTION_UP);
        idle();
        // A positive result means the deck moved forward.
        return strip.getProgress() - before;
    }

    @Test
    public void theSyncMeterShowsTheWaveformWhereADragScratchesAndAPinchZooms() throws Exception {
        PlayerFragment deckA = loadAnalysed(0, 161, 120);
        PlayerFragment deckB = loadAnalysed(1, 162, 120);
        WaveformLayout waveform = tapSyncMeter();
        assertTrue(waveform.isShown());
        // While the waveform shows, both decks' strips are hidden.
        assertFalse(view(deckA, R.id.stripSearch).isShown());
        assertFalse(view(deckB, R.id.stripSearch).isShown());

        // The renderer shows 10 s: a drag of 35 % of the width to the left plays 3.5 s forward.
        assertEquals(3500, scratch(waveform, deckA, 0.7f, 0.35f), 10);

        prefs.edit().putBoolean("waveform_zoom", true).commit();
        // The two fingers go from 0.4 and 0.6 of the width out to 0.1 and 0.9, so their gap widens
        // from 0.2 to 0.8 and the view zooms in.
        fingers(waveform, MotionEvent.ACTION_DOWN, 0, 0.4f, 0.5f);
        fingers(waveform, MotionEvent.ACTION_POINTER_DOWN, 10, 0.4f, 0.5f, 0.6f, 0.5f);
        fingers(waveform, MotionEvent.ACTION_MOVE, 20, 0.3f, 0.5f, 0.7f, 0.5f);
        fingers(waveform, MotionEvent.ACTION_MOVE, 30, 0.1f, 0.5f, 0.9f, 0.5f);
        fingers(waveform, MotionEvent.ACTION_POINTER_UP, 40, 0.1f, 0.5f, 0.9f, 0.5f);
        fingers(waveform, MotionEvent.ACTION_UP, 50, 0.1f, 0.5f);
        idle();
        // Zoomed in, the same drag covers less time.
        int zoomed = scratch(waveform, deckA, 0.7f, 0.35f);
        assertTrue("moved " + zoomed, zoomed > 0 && zoomed < 3000);

        prefs.edit().putBoolean("waveform_zoom", false).commit();
        // With zoom off, the same drag reversed covers the full 10 s view again: back 3500 ms.
        assertEquals(-3500, scratch(waveform, deckA, 0.35f, 0.7f), 10);

        tapSyncMeter();
        // Gives the waveform 500 ms to hide before the strips are checked.
        idleFor(500);
        assertFalse(waveform.isShown());
        assertTrue(view(deckA, R.id.stripSearch).isShown());
        assertTrue(view(deckB, R.id.stripSearch).isShown());
    }

    @Test
    public void gridShowsOnADeckAnalysedWhileTheWaveformShowsAndItsX2DoublesTheBpm() throws Exception {
        // The waveform shows while the track loads and is analysed.
        tapSyncMeter();
        PlayerFragment deck = loadAnalysed(0, 181, 120);
        // The waveform covers the jog area: GRID is reached once it hides again.
        tapSyncMeter();
        View grid = view(deck, R.id.editBeatGridBtn);
        assertTrue(grid.isShown());
        tap(activity, grid);
        idleFor(300);
        // X2 in the jog area's editor doubles 120 to 240 and stores it.
        tap(activity, view(deck, R.id.editBeatgridView).findViewById(R.id.doubleBpmBtn));
        assertEquals("240.0", syncButtonText(deck));
        assertEquals(240, savedBpm(181), 0.01);
    }

    @Test
    public void theWaveformBeatGridEditorShiftsStretchesDoublesHalvesRestoresAndSavesTheBpm() throws Exception {
        // Turns on the beat-grid editor inside the waveform.
        prefs.edit().putBoolean("beatgrid_edit", true).commit();
        PlayerFragment deck = loadAnalysed(0, 171, 120);
        // The deck is at 0.19 of 8000 ms, 1520 ms, where the meter is read before any edit.
        seek(deck, 0.19f);
        float before = syncMeterDegrees();
        WaveformLayout waveform = tapSyncMeter();

        tap(activity, waveform.findViewById(R.id.editBeatGridBtn));
        View shiftRight = waveform.findViewById(R.id.shiftRightBeatgridBtn);
        assertTrue(shiftRight.isShown());
        // Held for 200 ms, the shift moves the grid two 5 ms steps.
        touch(activity, shiftRight, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        idleFor(200);
        touch(activity, shiftRight, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        // Forth and back on the waveform: the sync meter is drawn again at the same place.
        scratch(waveform, deck, 0.7f, 0.35f);
        scratch(waveform, deck, 0.35f, 0.7f);
        // The grid moved 2 x 5 ms later: 10 ms of a 2000 ms turn is 1.8 degrees.
        assertEquals(before - 1.8f, syncMeterDegrees(), 0.01f);

        // The extra panel holds the double, halve, narrow and restore buttons.
        tap(activity, waveform.findViewById(R.id.moreEditBeatgrid));
        tap(activity, waveform.findViewById(R.id.doubleBpmBtn));
        assertEquals("240.0", syncButtonText(deck));
        assertEquals(240, savedBpm(171), 0.01);
        tap(activity, waveform.findViewById(R.id.halfBpmBtn));
        assertEquals("120.0", syncButtonText(deck));
        assertEquals(120, savedBpm(171), 0.01);

        View narrow = waveform.findViewById(R.id.narrowBeatgridBtn);
        // Narrowing held for a second raises the bpm above 120 and stores the new value, to within
        // 0.05.
        touch(activity, narrow, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        idleFor(1000);
        touch(activity, narrow, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        idle();
        assertTrue(shownBpm(deck) > 120);
        assertEquals(shownBpm(deck), savedBpm(171), 0.05);

        // Restore brings back the analysed 120.0.
        tap(activity, waveform.findViewById(R.id.restoreBeatgridBtn));
        assertEquals("120.0", syncButtonText(deck));
    }

    @Test
    public void aShiftPressedAgainRightAfterItsReleaseMovesTheGridOnlyWhileHeld() throws Exception {
        prefs.edit().putBoolean("beatgrid_edit", true).commit();
        PlayerFragment deck = loadAnalysed(0, 172, 120);
        seek(deck, 0.19f);
        float before = syncMeterDegrees();
        WaveformLayout waveform = tapSyncMeter();
        tap(activity, waveform.findViewById(R.id.editBeatGridBtn));
        View shiftRight = waveform.findViewById(R.id.shiftRightBeatgridBtn);
        touch(activity, shiftRight, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        idleFor(200);
        touch(activity, shiftRight, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        // The second press comes right after the first release and is held for 100 ms; it adds
        // just one step.
        touch(activity, shiftRight, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        idleFor(100);
        touch(activity, shiftRight, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        scratch(waveform, deck, 0.7f, 0.35f);
        scratch(waveform, deck, 0.35f, 0.7f);
        // Two steps, then one: 15 ms of a 2000 ms turn is 2.7 degrees.
        assertEquals(before - 2.7f, syncMeterDegrees(), 0.01f);
    }
}
