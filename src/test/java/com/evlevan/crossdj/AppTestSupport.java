package com.evlevan.crossdj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the tests: the app's start, touches as a user makes them, and input files. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the app as Android does: launcher from the manifest, Application, splash and its collection sync, then the DJ screen (landscape). */
    public static ActivityController<CrossDJActivity> startMainScreen() throws Exception {
        return startMainScreen("+w800dp-h480dp-land-hdpi", null);
    }

    /**
     * The same on another device (a phone's or a tablet's qualifiers), for a test that may hold AsyncTasks back in
     * background (ShadowPausedAsyncTask.overrideExecutor).
     */
    public static ActivityController<CrossDJActivity> startMainScreen(String qualifiers, PausedExecutorService background) throws Exception {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next;
        for (int i = 0; (next = shadowOf((Application) context).getNextStartedActivity()) == null && i < 500; i++) {
            if (background != null)
                background.runAll();
            Thread.sleep(10); // the splash opens the DJ screen once its collection sync ends
            idle();
        }
        assertTrue(splash.isFinishing());
        Class<? extends CrossDJActivity> main = Class.forName(next.getComponent().getClassName()).asSubclass(CrossDJActivity.class);
        @SuppressWarnings("unchecked")
        ActivityController<CrossDJActivity> controller = (ActivityController<CrossDJActivity>) Robolectric.buildActivity(main, next).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper on for the given time (blinks, fades, engine callbacks posted later). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A touch at a point of the view given as fractions of its size, dispatched through the activity as a finger makes it. */
    public static void touch(Activity activity, View view, float xFraction, float yFraction, int action) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        MotionEvent event = MotionEvent.obtain(0, 0, action, location[0] + view.getWidth() * xFraction,
                location[1] + view.getHeight() * yFraction, 0);
        // The hero build hands every touch to CoverManager, which reads the touch's device.
        shadowOf(event).setDevice(ShadowInputDevice.makeInputDeviceNamed("touchscreen"));
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Down and up at the middle of the view. */
    public static void tap(Activity activity, View view) {
        touch(activity, view, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        touch(activity, view, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        idle();
    }

    /**
     * A 16-bit mono 44.1 kHz PCM WAV file: silence with a short loud click on every beat when bpm > 0.
     */
    public static File writeWav(File file, double seconds, double bpm) throws Exception {
        int rate = 44100;
        int samples = (int) (seconds * rate);
        byte[] data = new byte[samples * 2];
        if (bpm > 0) {
            double beat = 60.0 * rate / bpm;
            for (double start = 0; start < samples; start += beat) {
                for (int i = (int) start; i < Math.min(samples, (int) start + 400); i++) {
                    short value = (short) ((i % 20 < 10) ? 30000 : -30000);
                    data[2 * i] = (byte) value;
                    data[2 * i + 1] = (byte) (value >> 8);
                }
            }
        }
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + data.length));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(data.length));
            out.write(data);
        }
        return file;
    }

    /** Tells Android's media extractor (Robolectric's, which reads no file) the format of the wav file. */
    public static File playable(File wav, double seconds) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 44100, 1);
        format.setLong(MediaFormat.KEY_DURATION, (long) (seconds * 1000000));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(wav.getPath()), format, new byte[0]);
        return wav;
    }

    /** writeWav's file sounding sine tones of the given frequencies together, the first one the loudest. */
    public static File writeTones(File file, double seconds, double... hz) throws Exception {
        writeWav(file, seconds, 0);
        int samples = (int) (seconds * 44100);
        byte[] data = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            double value = 0;
            for (int k = 0; k < hz.length; k++)
                value += (k == 0 ? 8000 : 5000) * Math.sin(2 * Math.PI * hz[k] * i / 44100);
            data[2 * i] = (byte) (int) value;
            data[2 * i + 1] = (byte) ((int) value >> 8);
        }
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.seek(44);
            out.write(data);
        }
        return file;
    }

    public static <T> List<T> findViews(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(view, type, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }
}
