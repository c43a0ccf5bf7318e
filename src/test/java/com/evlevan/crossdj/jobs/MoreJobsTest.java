package com.evlevan.crossdj.jobs;

import static com.evlevan.crossdj.AppTestSupport.idle;
import static com.evlevan.crossdj.AppTestSupport.tap;
import static com.evlevan.crossdj.AppTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.evlevan.crossdj.AppTestSupport;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.CrossNativeInterface;
import com.evlevan.crossdj.PlayerFragment;
import com.evlevan.crossdj.audio.AbstractRecorder;
import com.evlevan.crossdj.audio.Recorder;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdjhero.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

/** Jobs of the DJ screen's More panel and overlays: record, My Mixes, automix, key lock, settings, tutorial, panes. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    private ActivityController<CrossDJActivity> controller;
    private CrossDJActivity activity;

    @Before
    public void start() throws Exception {
        // A device with its shared storage mounted, where the engine's start made the mix recorder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (CrossDJApplication.cross.getRecorder() == null)
            ((CrossNativeInterface) CrossDJApplication.cross).createNewRecorder(RuntimeEnvironment.getApplication());
        controller = AppTestSupport.startMainScreen();
        activity = controller.get();
    }

    @After
    public void close() {
        InAppBillingService.ownedItems.clear();
        CrossDJApplication.iabManager.queryInventory();
        controller.pause().stop().destroy();
    }

    @Test
    public void recordAMixWithItsTracklist() throws Exception { // J34
        PlayerFragment deckA = load(0, 9101, "Opening track", 4);
        touch(activity, deckA.getPlayerAreaView().findViewById(R.id.playBtn), 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        openMore();
        CrossButton record = (CrossButton) activity.findViewById(R.id.recordButton);
        System.out.println("state " + android.os.Environment.getExternalStorageState() + " music " + android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC));
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) if (item.type >= 5 || item.msg.contains("ecord")) System.out.println(item.tag + ": " + item.msg + " " + item.throwable);
        AbstractRecorder recorder = CrossDJApplication.cross.getRecorder();
        File folder = new File(recorder.getRecordDirectory());
        int before = folder.list().length;
        tap(activity, record);
        assertFalse("without the pack only the refused purchase opens", record.isSelected());

        pay("unlimited_record");
        tap(activity, record);
        assertTrue(record.isSelected());
        System.out.println("playing " + deckA.isPlaying());
        dump(CrossMediaStore.History.CONTENT_URI);
        // The engine stand-in sends no audio: as its audio thread would, fill the encoder's ten input buffers.
        for (int buffer = 0; buffer < 10; buffer++)
            ((Recorder) recorder).bufferFilled(buffer << 24 | 512);
        tap(activity, record);
        assertFalse(record.isSelected());
        idle();

        String[] names = folder.list();
        System.out.println(java.util.Arrays.toString(names) + " scanned " + ShadowMediaScannerConnection.getSavedPaths());
        dump(CrossMediaStore.History.CONTENT_URI);
    }

    private void dump(android.net.Uri uri) {
        Cursor sessions = activity.getContentResolver().query(uri, null, null, null, null);
        System.out.println("dump " + uri + " " + sessions);
        while (sessions != null && sessions.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < sessions.getColumnCount(); i++) row.append(sessions.getColumnName(i)).append('=').append(sessions.getString(i)).append(' ');
            System.out.println(row);
            if (uri.equals(CrossMediaStore.History.CONTENT_URI)) dump(CrossMediaStore.HistoryTracks.getContentUri(sessions.getLong(0)));
        }
        if (sessions != null) sessions.close();
    }

    private static void pay(String sku) {
        InAppBillingService.ownedItems.add(sku);
        CrossDJApplication.iabManager.queryInventory();
    }

    private void openMore() {
        View more = activity.findViewById(R.id.moreView);
        if (!more.isShown()) {
            activity.findViewById(R.id.moreBtn).performClick();
            idle();
        }
        assertTrue(more.isShown());
    }

    /** A click track in the collection, picked there for the deck; waits for its analysis. */
    private PlayerFragment load(int deck, long trackId, String title, double seconds) throws Exception {
        File file = AppTestSupport.writeWav(new File(activity.getCacheDir(), trackId + ".wav"), seconds, 120);
        ContentValues row = new ContentValues();
        row.put("track_id", trackId);
        row.put("_data", file.getPath());
        row.put("title", title);
        row.put("artist", "DJ");
        row.put("duration", (long) (seconds * 1000));
        activity.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, row);
        PlayerFragment player = activity.getPlayerFragment(deck);
        player.displayCollection();
        Intent request = shadowOf(activity).getNextStartedActivity();
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, request).setup().get();
        collection.loadTrack(file.getPath(), trackId, (long) (seconds * 1000), title, "DJ", null, null, trackId,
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
