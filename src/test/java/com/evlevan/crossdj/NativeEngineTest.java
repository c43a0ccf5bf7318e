package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdjhero.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputDevice;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * A deck of the DJ screen with a track the engine stand-in (libcross_native) loads, analyses on its own thread and
 * plays: the deck learns the length and tempo through its ANALYSER listener and its play state through play_state.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest {

    private ActivityController<? extends Activity> controller;

    @After
    public void closeApp() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @Test
    public void aClickTrackOnDeckAIsAnalysedAndPlays() throws Exception {
        RuntimeEnvironment.setQualifiers("+w800dp-h480dp-land-hdpi");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(InputManager.class)).addInputDevice(ShadowInputDevice.makeInputDeviceNamed("touchscreen"));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Intent next = shadowOf((Application) context).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        CrossDJActivity activity = (CrossDJActivity) controller.get();
        PlayerFragment deckA = activity.getPlayerFragment(0);

        // The collection's answer, with no known duration: the length has to come from the engine.
        File wav = writeClickTrack(new File(activity.getCacheDir(), "clicks.wav"), 120, 4);
        Intent picked = new Intent().putExtra("trackUniqueId", "77").putExtra("trackPath", wav.getPath())
                .putExtra("tableUri", CrossMediaStore.Collection.CONTENT_URI.toString())
                .putExtra("duration", "0").putExtra("title", "Clicks").putExtra("artist", "Metronome");
        deckA.onActivityResult(0, Activity.RESULT_OK, picked);
        for (long end = SystemClock.uptimeMillis() + 10000; deckA.getSongDuration() != 4000 && SystemClock.uptimeMillis() < end; )
            Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4000, deckA.getSongDuration(), 0);
        assertEquals(CrossDJApplication.dsAnalysisDone, CrossDJApplication.deckStateFlags[0]);
        assertEquals("120.0", ((CrossButton) deckA.getPlayerAreaView().findViewById(R.id.syncBtn)).getTextToDisplay());

        View play = deckA.getPlayerAreaView().findViewById(R.id.playBtn);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, play.getWidth() / 2f, play.getHeight() / 2f, 0);
        play.dispatchTouchEvent(down);
        down.recycle();
        assertTrue(deckA.isPlaying());
    }

    /** 16-bit mono PCM at 44.1 kHz with a 10 ms click on every beat, the first one at 0. */
    private static File writeClickTrack(File file, int bpm, int seconds) throws Exception {
        int frames = 44100 * seconds, beat = 44100 * 60 / bpm;
        byte[] data = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            short v = (short) (i % beat < 441 ? 16000 * Math.sin(i % beat * 0.2) : 0);
            data[2 * i] = (byte) v;
            data[2 * i + 1] = (byte) (v >> 8);
        }
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + data.length));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(44100));
            out.writeInt(Integer.reverseBytes(44100 * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(data.length));
            out.write(data);
        }
        return file;
    }
}
