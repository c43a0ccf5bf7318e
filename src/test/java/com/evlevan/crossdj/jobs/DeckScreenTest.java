package com.evlevan.crossdj.jobs;

import static com.evlevan.crossdj.AppTestSupport.idle;
import static com.evlevan.crossdj.AppTestSupport.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evlevan.crossdj.AppTestSupport;
import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.PlayerFragment;
import com.evlevan.crossdj.utils.SessionManager;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.SyncMeter;
import com.evlevan.crossdjhero.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputDevice;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The DJ screen with fresh decks, and the steps a DJ takes on it: pick a click track from the collection, touch a deck's views. */
public abstract class DeckScreenTest {

    ActivityController<CrossDJActivity> controller;
    CrossDJActivity activity;
    SharedPreferences prefs;

    @Before
    public void startWithEmptyDecks() throws Exception {
        // The engine stand-in and the app's statics outlive a test; a load still queued is let through first.
        CountDownLatch loaderIdle = new CountDownLatch(1);
        new Handler(CrossDJApplication.audioLoaderLooper.getLooper()).post(loaderIdle::countDown);
        loaderIdle.await(10, TimeUnit.SECONDS);
        for (int deck = 0; deck < 2; deck++) {
            CrossDJApplication.cross.setPlayerTrack(deck, "", "", 0, 0);
            CrossDJApplication.cross.setPlayerParameter(deck, CrossInstanceAbstraction.PlayerParameter.PITCH_VALUE, 0.5);
            CrossDJApplication.deckStateFlags[deck] = CrossDJApplication.dsEmpty;
        }
        BlinkingCentral.blinkingCentral = new BlinkingCentral();
        resetSessionManager();
        controller = AppTestSupport.startMainScreen();
        activity = controller.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @After
    public void closeScreen() throws Exception {
        controller.pause().stop().destroy();
        resetSessionManager();
    }

    static void resetSessionManager() throws Exception {
        Field instance = SessionManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** An 8 s click track in the collection table; returns the row's _id (the history's reference id). */
    long addClickTrack(long trackId, double bpm) throws Exception {
        File file = AppTestSupport.writeWav(new File(activity.getCacheDir(), "click" + trackId + ".wav"), 8, bpm);
        ContentValues row = new ContentValues();
        row.put("track_id", trackId);
        row.put("_data", file.getPath());
        row.put("title", "Click " + trackId);
        row.put("artist", "Metronome");
        row.put("duration", 8000);
        return ContentUris.parseId(activity.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, row));
    }

    /** Opens the collection from the deck's cover button and picks the track there, as a list tap does. */
    PlayerFragment pick(int deck, long trackId, String path, long refId) {
        PlayerFragment player = activity.getPlayerFragment(deck);
        tap(activity, player.getPlayerAreaView().findViewById(R.id.collectionBtn));
        Intent request = shadowOf(activity).getNextStartedActivity();
        ActivityController<CollectionActivity> collection = Robolectric.buildActivity(CollectionActivity.class, request).setup();
        collection.get().loadTrack(path, trackId, 8000, "Click " + trackId, "Metronome", null, null, refId,
                CrossMediaStore.Collection.CONTENT_URI.toString());
        shadowOf(activity).receiveResult(request, shadowOf(collection.get()).getResultCode(), shadowOf(collection.get()).getResultIntent());
        collection.pause().stop().destroy();
        idle();
        return player;
    }

    /** Adds a click track, picks it onto the deck and waits for the engine's analysis to end. */
    PlayerFragment loadAnalysed(int deck, long trackId, double bpm) throws Exception {
        long refId = addClickTrack(trackId, bpm);
        PlayerFragment player = pick(deck, trackId, new File(activity.getCacheDir(), "click" + trackId + ".wav").getPath(), refId);
        waitFor(() -> CrossDJApplication.deckStateFlags[deck] == CrossDJApplication.dsAnalysisDone);
        return player;
    }

    interface Condition {
        boolean holds();
    }

    /** Engine reports come from its own threads: waits up to 10 s, running the main looper. */
    static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.holds(); i++) {
            Thread.sleep(25);
            idle();
        }
        idle();
    }

    View view(PlayerFragment deck, int id) {
        return deck.getPlayerAreaView().findViewById(id);
    }

    String syncButtonText(PlayerFragment deck) {
        return ((CrossButton) view(deck, R.id.syncBtn)).getTextToDisplay();
    }

    String timeText(PlayerFragment deck) {
        return ((TextView) view(deck, R.id.songDuration)).getText().toString();
    }

    /** Seconds in the deck's time readout ("-0:05" gives 5). */
    int shownSeconds(PlayerFragment deck) {
        String[] parts = timeText(deck).replace("-", "").split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** A drag on the deck's strip to the given fraction of its width. */
    void seek(PlayerFragment deck, float fraction) {
        View strip = view(deck, R.id.stripSearch);
        AppTestSupport.touch(activity, strip, fraction, 0.5f, MotionEvent.ACTION_DOWN);
        AppTestSupport.touch(activity, strip, fraction, 0.5f, MotionEvent.ACTION_UP);
        idle();
    }

    /** The arc deck A draws on the sync meter, in degrees. */
    float syncMeterDegrees() throws Exception {
        Field progress = SyncMeter.class.getDeclaredField("mProgress");
        progress.setAccessible(true);
        return progress.getFloat(activity.findViewById(R.id.syncMeter));
    }

    double savedBpm(long trackId) {
        try (Cursor row = activity.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"bpm"},
                "track_id = ?", new String[]{String.valueOf(trackId)}, null)) {
            row.moveToFirst();
            return row.getDouble(0);
        }
    }

    Cursor query(android.net.Uri uri, String[] columns) {
        return activity.getContentResolver().query(uri, columns, null, null, null);
    }

    /** The colour drawn at a point of the view (fractions of its size). */
    static int pixel(View view, float xFraction, float yFraction) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) (view.getWidth() * xFraction), (int) (view.getHeight() * yFraction));
    }

    /**
     * A touch with its own event time and one or more fingers (x, y fractions of the view for each), for gestures that read
     * times (double taps) or several pointers (pinch). Pointer actions are for the last finger.
     */
    void fingers(View view, int action, long time, float... xy) {
        int count = xy.length / 2;
        int[] location = new int[2];
        view.getLocationInWindow(location);
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = location[0] + view.getWidth() * xy[2 * i];
            coords[i].y = location[1] + view.getHeight() * xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
            action |= (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now + time, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        shadowOf(event).setDevice(ShadowInputDevice.makeInputDeviceNamed("touchscreen"));
        activity.dispatchTouchEvent(event);
        event.recycle();
    }
}
