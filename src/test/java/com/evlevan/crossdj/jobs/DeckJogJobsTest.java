package com.evlevan.crossdj.jobs;

import static com.evlevan.crossdj.AppTestSupport.idle;
import static com.evlevan.crossdj.AppTestSupport.idleFor;
import static com.evlevan.crossdj.AppTestSupport.tap;
import static com.evlevan.crossdj.AppTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.PlayerFragment;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.WaveformLayout;
import com.evlevan.crossdjhero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jog wheel, pitch and waveform jobs of the DJ screen (jobs.md §2). */
@RunWith(RobolectricTestRunner.class)
public class DeckJogJobsTest extends DeckScreenTest {

    /** A point on the jog (fractions of its view) at the given angle, counter-clockwise from the right, and radius (of the wheel's size). */
    private static float[] onJog(View jog, double degrees, double radius) {
        float size = Math.min(jog.getWidth(), jog.getHeight());
        double x = jog.getWidth() / 2f + radius * size * Math.cos(Math.toRadians(degrees));
        double y = jog.getHeight() / 2f - radius * size * Math.sin(Math.toRadians(degrees));
        return new float[]{(float) (x / jog.getWidth()), (float) (y / jog.getHeight())};
    }

    private void touchJog(View jog, double degrees, double radius, int action) {
        float[] at = onJog(jog, degrees, radius);
        touch(activity, jog, at[0], at[1], action);
    }

    private double shownBpm(PlayerFragment deck) {
        return Double.parseDouble(syncButtonText(deck));
    }

    @Test
    public void scratchingTheJogRingMovesTheTrack() throws Exception { // J12
        // The jog of an empty deck opens the collection instead.
        View emptyJog = view(activity.getPlayerFragment(1), R.id.jogWheel);
        touchJog(emptyJog, 0, 0.38, MotionEvent.ACTION_DOWN);
        touchJog(emptyJog, 0, 0.38, MotionEvent.ACTION_UP);
        assertEquals(CollectionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PlayerFragment deck = loadAnalysed(0, 121, 120);
        View jog = view(deck, R.id.jogWheel);
        touchJog(jog, 0, 0.38, MotionEvent.ACTION_DOWN);
        // One clockwise turn in 30 degree steps: 360 x 8 ms = 2880 ms forward.
        for (int degrees = -30; degrees >= -360; degrees -= 30)
            touchJog(jog, degrees, 0.38, MotionEvent.ACTION_MOVE);
        touchJog(jog, -360, 0.38, MotionEvent.ACTION_UP);
        idle();
        assertEquals("-0:05", timeText(deck));
    }

    @Test
    public void nudgingAboveTheJogCentreSlowsTheTempoAndADoubleTapResetsIt() throws Exception { // J13
        PlayerFragment deck = loadAnalysed(0, 131, 120);
        View jog = view(deck, R.id.jogWheel);
        float[] centre = onJog(jog, 0, 0);
        fingers(jog, MotionEvent.ACTION_DOWN, 0, centre);
        long time = 10;
        // Up out of the centre into TEMPO mode, then a quarter turn counter-clockwise.
        for (int degrees = 100; degrees <= 190; degrees += 10, time += 10)
            fingers(jog, MotionEvent.ACTION_MOVE, time, onJog(jog, degrees, 0.38));
        fingers(jog, MotionEvent.ACTION_UP, time, onJog(jog, 190, 0.38));
        idle();
        assertTrue(syncButtonText(deck), shownBpm(deck) < 120);

        fingers(jog, MotionEvent.ACTION_DOWN, 1000, centre);
        fingers(jog, MotionEvent.ACTION_UP, 1030, centre);
        fingers(jog, MotionEvent.ACTION_DOWN, 1100, centre);
        fingers(jog, MotionEvent.ACTION_UP, 1130, centre);
        idle();
        assertEquals("120.0", syncButtonText(deck));
    }

    @Test
    public void draggingFromTheJogCentreToItsEdgeBends() throws Exception { // J14
        PlayerFragment deck = loadAnalysed(0, 141, 120);
        View jog = view(deck, R.id.jogWheel);
        touchJog(jog, 0, 0, MotionEvent.ACTION_DOWN);
        assertEquals(0, labelPixelsAboveCentre(jog));
        touchJog(jog, 180, 0.3, MotionEvent.ACTION_MOVE);
        touchJog(jog, 180, 0.4, MotionEvent.ACTION_MOVE);
        // The engine stand-in keeps no bend (it plays no audio): the jog's BEND label is what shows it.
        assertTrue(labelPixelsAboveCentre(jog) > 20);
        touchJog(jog, 180, 0.4, MotionEvent.ACTION_UP);
        assertEquals(0, labelPixelsAboveCentre(jog));
    }

    /** Pixels in deck A's colour between the jog's inner circle top and its centre, where BEND and TEMPO are written. */
    private static int labelPixelsAboveCentre(View jog) {
        Bitmap bitmap = Bitmap.createBitmap(jog.getWidth(), jog.getHeight(), Bitmap.Config.ARGB_8888);
        jog.draw(new Canvas(bitmap));
        int size = Math.min(jog.getWidth(), jog.getHeight()), count = 0;
        for (int y = jog.getHeight() / 2 - size / 5; y < jog.getHeight() / 2 - size / 20; y++)
            for (int x = jog.getWidth() / 2 - size / 5; x < jog.getWidth() / 2 + size / 5; x++)
                if (bitmap.getPixel(x, y) == CrossUtils.getPlayerColor(0))
                    count++;
        return count;
    }

    @Test
    public void thePitchSliderSetsTheTempoWithinTheChosenRange() throws Exception { // J15
        PlayerFragment deck = loadAnalysed(0, 151, 120);
        // Nothing in the present code opens the pitch pane (SlidingOverlay.PITCH_VIEW has no caller).
        CrossAnimator panes = (CrossAnimator) view(deck, R.id.mainZonePlayerArea);
        panes.setDisplayedChildWithoutAnimation(panes.indexOfChild(view(deck, R.id.pitchView)));
        idle();
        View slider = view(deck, R.id.pitchSlider);

        prefs.edit().putInt("pitch_slider_range", 10).commit();
        touch(activity, slider, 0.01f, 0.5f, MotionEvent.ACTION_DOWN);
        idle();
        assertEquals("132.0", syncButtonText(deck));

        prefs.edit().putInt("pitch_slider_range", 4).commit();
        touch(activity, slider, 0.99f, 0.5f, MotionEvent.ACTION_DOWN);
        idle();
        assertEquals("115.2", syncButtonText(deck));
    }

    private WaveformLayout showMainWaveform() {
        // The main waveform is "gone" in main.xml and nothing in the present code shows it.
        WaveformLayout waveform = (WaveformLayout) activity.findViewById(R.id.waveformLayout);
        waveform.setVisibility(View.VISIBLE);
        idle();
        return waveform;
    }

    @Test
    public void draggingTheMainWaveformScratchesButAPinchOnlyZooms() throws Exception { // J16
        PlayerFragment deck = loadAnalysed(0, 161, 120);
        WaveformLayout waveform = showMainWaveform();
        // What the native timeline renderer reports: the waveform shows 10 s (the stand-in draws none).
        waveform.timeRangeChanged(10000);

        prefs.edit().putBoolean("waveform_zoom", true).commit();
        fingers(waveform, MotionEvent.ACTION_DOWN, 0, 0.4f, 0.5f);
        fingers(waveform, MotionEvent.ACTION_POINTER_DOWN, 10, 0.4f, 0.5f, 0.6f, 0.5f);
        fingers(waveform, MotionEvent.ACTION_MOVE, 20, 0.3f, 0.5f, 0.7f, 0.5f);
        fingers(waveform, MotionEvent.ACTION_MOVE, 30, 0.1f, 0.5f, 0.9f, 0.5f);
        fingers(waveform, MotionEvent.ACTION_POINTER_UP, 40, 0.1f, 0.5f, 0.9f, 0.5f);
        fingers(waveform, MotionEvent.ACTION_UP, 50, 0.1f, 0.5f);
        idle();
        assertEquals("-0:08", timeText(deck));

        // A drag of 35 % of the width to the left plays 3.5 s forward.
        touch(activity, waveform, 0.7f, 0.5f, MotionEvent.ACTION_DOWN);
        touch(activity, waveform, 0.35f, 0.5f, MotionEvent.ACTION_MOVE);
        touch(activity, waveform, 0.35f, 0.5f, MotionEvent.ACTION_UP);
        idle();
        assertEquals("-0:04", timeText(deck));
    }

    @Test
    public void theWaveformBeatGridEditorShiftsStretchesDoublesHalvesRestoresAndSavesTheBpm() throws Exception { // J17
        prefs.edit().putBoolean("beatgrid_edit", true).commit();
        WaveformLayout waveform = showMainWaveform();
        PlayerFragment deck = loadAnalysed(0, 171, 120);
        seek(deck, 0.19f);
        float before = syncMeterDegrees();

        tap(activity, waveform.findViewById(R.id.editBeatGridBtn));
        View shiftRight = waveform.findViewById(R.id.shiftRightBeatgridBtn);
        assertTrue(shiftRight.isShown());
        touch(activity, shiftRight, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        idleFor(200);
        touch(activity, shiftRight, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        seek(deck, 0.5f);
        seek(deck, 0.19f);
        // The grid moved 2 x 5 ms later: 10 ms of a 2000 ms turn is 1.8 degrees.
        assertEquals(before - 1.8f, syncMeterDegrees(), 0.01f);

        tap(activity, waveform.findViewById(R.id.moreEditBeatgrid));
        tap(activity, waveform.findViewById(R.id.doubleBpmBtn));
        assertEquals("240.0", syncButtonText(deck));
        assertEquals(240, savedBpm(171), 0.01);
        tap(activity, waveform.findViewById(R.id.halfBpmBtn));
        assertEquals("120.0", syncButtonText(deck));
        assertEquals(120, savedBpm(171), 0.01);

        View narrow = waveform.findViewById(R.id.narrowBeatgridBtn);
        touch(activity, narrow, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        idleFor(1000);
        touch(activity, narrow, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        idle();
        assertTrue(shownBpm(deck) > 120);
        assertEquals(shownBpm(deck), savedBpm(171), 0.05);

        tap(activity, waveform.findViewById(R.id.restoreBeatgridBtn));
        assertEquals("120.0", syncButtonText(deck));
    }
}
