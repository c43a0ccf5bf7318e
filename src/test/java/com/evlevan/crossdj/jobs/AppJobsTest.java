/*
 * Drives app jobs under Robolectric: editing and deleting a mix through My Mixes, the share
 * screen's sign-in redirect, the mix screen, push notifications, the application's start, the
 * cover panel's lifecycle and touches, a USB MIDI connection, collection locking, the bridge
 * calls, the codec and recorder, and upload preparation. Engine events are read by probe objects
 * registered on CrossDJApplication.cross by class name, method name and signature, and a test that
 * registers one unregisters it before its checks. Where background order matters, AsyncTask work
 * is held in a PausedExecutorService, released with runAll and followed by AppTestSupport.idle for
 * the main looper. Statics that outlive a test are reset after each one, which also keeps that
 * test's Application reachable.
 */
package com.evlevan.crossdj.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyrero.hero.CoverAPI;
import com.evlevan.crossdj.AppTestSupport;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossDJStore;
import com.evlevan.crossdj.CrossInstanceAbstraction;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.CrossNativeInterface;
import com.evlevan.crossdj.EditMyMixActivity;
import com.evlevan.crossdj.GcmIntentService;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.MixActivity;
import com.evlevan.crossdj.MyMixesActivity;
import com.evlevan.crossdj.RemoteMediaServices;
import com.evlevan.crossdj.ShareActivity;
import com.evlevan.crossdj.adapters.MyMixesAdapter;
import com.evlevan.crossdj.adapters.SongsAdapter;
import com.evlevan.crossdj.audio.AbstractRecorder;
import com.evlevan.crossdj.audio.AudioCodec;
import com.evlevan.crossdj.audio.Recorder;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.utils.AuthTask;
import com.evlevan.crossdj.utils.SessionManager;
import com.evlevan.crossdjhero.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PipedInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs of the mix screens, the app's start and background, the hero cover, MIDI, push, the JUCE bridge and codecs. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * The Application Robolectric made for this test, cast to CrossDJApplication where its own
     * methods are needed.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    // Robolectric makes an Application for each test, Android one for each process. An earlier test's, once collected,
    // would finalize into cross.exit() and close the MIDI manager that the running test uses: each stays reachable.
    private static final List<Context> applicationsOfEarlierTests = new ArrayList<>();

    @Test
    public void editAMixRenamesItsFileAndStoresCommentAndCover() throws Exception {
        // Mounts storage and starts the engine, so the recorder has a record directory for the mix
        // file.
        engineStartsWithStorage();
        AbstractRecorder recorder = CrossDJApplication.cross.getRecorder();
        // The file is named after the mix title with the recorder's extension, the same rule the
        // rename below follows.
        File mix = AppTestSupport.writeWav(new File(recorder.getRecordDirectory(), "Night" + recorder.getRecordedFileExtension()), 1, 0);
        long mixId = insertMix("Night", mix.getPath());
        EditMyMixActivity edit = openEditor(mixId);

        // A blank title is refused; the comment is still stored.
        ((EditText) edit.findViewById(R.id.mixTitle)).setText("");
        ((EditText) edit.findViewById(R.id.mixComments)).setText("first take");
        // The blank title is refused with a toast, yet the comment is stored while the title, path
        // and cover stay unchanged.
        edit.findViewById(R.id.confirmEditButton).performClick();
        assertTrue(ShadowToast.showedToast(context.getString(R.string.the_mix_title_provided_was_not_valid)));
        assertMix(mixId, "Night", mix.getPath(), "first take", null);

        // The cover comes from the camera, the title renames the file.
        edit = openEditor(mixId);
        edit.findViewById(R.id.cover).performClick();
        // Item 1 of the cover dialog starts the camera; the picture is written where its output
        // extra points, then RESULT_OK comes back as from the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(edit).getNextStartedActivity();
        File picture = writePng(new File(((Uri) camera.getParcelableExtra("output")).getPath()));
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent());
        ((EditText) edit.findViewById(R.id.mixTitle)).setText("Sunrise");
        edit.findViewById(R.id.confirmEditButton).performClick();
        // The new path follows the same title-plus-extension rule; the old file must be gone, the
        // editor finishing, and the new path handed to the media scanner.
        File renamed = new File(recorder.getRecordDirectory(), "Sunrise" + recorder.getRecordedFileExtension());
        assertTrue(renamed.exists() && !mix.exists() && edit.isFinishing());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(renamed.getPath()));
        assertMix(mixId, "Sunrise", renamed.getPath(), "first take", picture.getPath());

        // Delete: the mix's media row gives the track id; then the row, the media entry and the file go.
        TestMediaStore media = TestMediaStore.register();
        media.addAudio(renamed.getPath(), "Sunrise", "My Mix", null, null, 1000);
        edit = openEditor(mixId);
        edit.findViewById(R.id.deleteMixButton).performClick();
        // The delete only happens after the confirmation dialog's button.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirmOperation).performClick();
        assertTrue(edit.isFinishing() && !renamed.exists());
        try (Cursor c = media.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        try (Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(CrossMediaStore.MyMixes.CONTENT_URI, mixId), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void theSignInRedirectHandsItsCodeToTheService() {
        // AsyncTask work waits in this executor until runAll, so the test decides when background
        // jobs run.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Bundle mixInfos = new Bundle();
        mixInfos.putLong(MyMixesAdapter.MIX_ID_KEY, 1);
        mixInfos.putString(MyMixesAdapter.MIX_TITLE_KEY, "Night mix");
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class,
                new Intent(context, ShareActivity.class).putExtra(ShareActivity.MIX_INFOS_KEY, mixInfos)).setup();
        ShareActivity share = controller.get();
        // Nobody signed in to Mixcloud (the first service): the button opens the service's sign-in page.
        Button signIn = (Button) share.findViewById(R.id.shareLoginButton);
        // With nobody signed in, the button starts a browser intent instead of signing in.
        signIn.performClick();
        Intent page = shadowOf(share).getNextStartedActivity();
        // The page opened is the service's connect address.
        assertEquals(CrossDJApplication.remoteMediaServices.getUrl(RemoteMediaServices.RemoteServices.MIXCLOUD, "connect"), page.getDataString());

        // A redirect without a code is ignored; a code goes to the service, which refuses an empty one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("crossdj://auth?error=access_denied")));
        background.runAll();
        AppTestSupport.idle();
        assertFalse(ShadowToast.showedToast(context.getString(R.string.log_in)));
        // An empty code still goes to the service, which refuses it: the log_in toast shows,
        // upload stays disabled and no token is stored.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("crossdj://auth?code=")));
        background.runAll();
        AppTestSupport.idle();
        assertTrue(ShadowToast.showedToast(context.getString(R.string.log_in)));
        assertFalse(share.findViewById(R.id.shareUploadButton).isEnabled());
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString(AuthTask.AUTH_MIXCLOUD_KEY, null));
    }

    @Test
    public void theMixScreenShowsAMixAndTogglesEditing() throws Exception {
        File cover = writePng(new File(context.getCacheDir(), "cover.png"));
        MixActivity mix = Robolectric.buildActivity(MixActivity.class, new Intent(context, MixActivity.class).putExtra("mix_id", 3L)
                .putExtra("mix_name", "Night mix").putExtra("mix_comments", "warm-up set").putExtra("mix_cover", cover.getPath())).setup().get();
        EditText name = (EditText) mix.findViewById(R.id.mixName);
        EditText comments = (EditText) mix.findViewById(R.id.mixComments);
        assertEquals("Night mix", name.getText().toString());
        assertEquals("warm-up set", comments.getText().toString());
        // 8 pixels wide, as writePng makes an 8 by 8 picture, so the cover came from the file.
        assertEquals(8, ((ImageView) mix.findViewById(R.id.mixCover)).getDrawable().getIntrinsicWidth());
        View edit = mix.getActionBar().getCustomView().findViewById(R.id.mixActionEdit);
        View save = mix.getActionBar().getCustomView().findViewById(R.id.mixActionSave);
        // Both fields start read-only; edit enables them and swaps the edit and save buttons, and
        // save swaps them back.
        assertFalse(name.isEnabled() || comments.isEnabled());
        edit.performClick();
        assertTrue(name.isEnabled() && comments.isEnabled() && save.getVisibility() == View.VISIBLE && edit.getVisibility() == View.GONE);
        save.performClick();
        assertFalse(name.isEnabled() || comments.isEnabled());
        assertTrue(edit.getVisibility() == View.VISIBLE && save.getVisibility() == View.GONE);

        // A cover that cannot be read leaves the default artwork.
        mix = Robolectric.buildActivity(MixActivity.class, new Intent(context, MixActivity.class)
                .putExtra("mix_cover", new File(context.getCacheDir(), "gone.png").getPath())).setup().get();
        // A missing file falls back to artwork_default.
        assertEquals(R.drawable.artwork_default, shadowOf(((ImageView) mix.findViewById(R.id.mixCover)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPushedPageOpensFromItsNotification() {
        // A push message naming the page to open by class name.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New packs in the store")
                .putExtra("pageToShow", CrossDJStore.class.getName());
        // handleIntent runs the service's work at once on the test thread.
        Robolectric.buildIntentService(GcmIntentService.class, push).create().handleIntent();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("New packs in the store", shadowOf(shown).getContentText());
        // The notification's intent may carry a back stack of intents; the last one is the page
        // opened on top.
        Intent[] opened = shadowOf(shown.contentIntent).getSavedIntents();
        Intent page = opened[opened.length - 1];
        assertEquals(CrossDJStore.class.getName(), page.getComponent().getClassName());
        // The push message travels on to the page in notificationBundle.
        assertEquals("New packs in the store", page.getBundleExtra("notificationBundle").getString("message"));
        assertNotNull(Robolectric.buildActivity(CrossDJStore.class, page).setup().get().getListView());

        // A page the app does not have shows nothing.
        notifications.cancelAll();
        // An unknown class name leaves the notification area empty.
        push.putExtra("pageToShow", "com.evlevan.crossdj.NoSuchPage");
        Robolectric.buildIntentService(GcmIntentService.class, push).create().handleIntent();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void startingTheAppPreparesTheEngine() throws Exception {
        CrossDJApplication app = (CrossDJApplication) context;
        // Robolectric's shared storage is not mounted by default; mounting it lets the app's data
        // folder be made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File data = CrossDJApplication.getApplicationDataDir(app);
        // A cache file left from an earlier run, which onCreate must remove.
        File leftover = new File(data, "MmapAudioCache/deck0.map");
        leftover.getParentFile().mkdirs();
        assertTrue(leftover.createNewFile());
        // A new process: the engine has not been initialised yet.
        ReflectionHelpers.setStaticField(CrossDJApplication.class, "nativeInitialized", false);
        app.onCreate();

        for (String dir : new String[]{"Analysis", "Mappings", "Shaders", "MmapAudioCache"})
            assertTrue(dir, new File(data, dir).isDirectory());
        assertFalse(leftover.exists());
        CrossNativeInterface engine = (CrossNativeInterface) CrossDJApplication.cross;
        File tone = new File(data, "Samples/Tones/tone_a.wav");
        // The copied tone has the asset's length, so the whole file came across.
        assertEquals(app.getAssets().openFd("samples/Tones/tone_a.wav").getLength(), tone.length());
        assertEquals("Tones", engine.getSamplesManager().getBankList().get(0).first);
        assertTrue(engine.getRecorder() instanceof Recorder && new File(engine.getRecorder().getRecordDirectory()).isDirectory());
        assertTrue(CoverManager.instance instanceof CoverManager && InAppBillingManager.FULL_APP && app.automixEngine != null);
        // The bundled samples are copied for a new version only.
        assertTrue(tone.delete());
        // A second init under the same version does not copy the deleted tone back.
        assertTrue(engine.init(app));
        assertFalse(tone.exists());
    }

    @Test
    public void hidingTheLastScreenLetsGoOfTheCover() throws Exception {
        // changeAudioOutState(true/false) runs on the same steps; the engine stand-in keeps nothing of it to read.
        ActivityController<CrossDJActivity> main = AppTestSupport.startMainScreen();
        // The cover panel's plug broadcast, whose receiver exists only while the DJ screen is
        // shown.
        Intent plug = new Intent(PLUG_ACTION);
        assertTrue(shadowOf((Application) context).hasReceiverForIntent(plug));
        // Cleared so the first CoverAPI log read below comes from this stop.
        ShadowLog.clear();
        main.pause();
        // pausing alone leaves the app shown
        assertTrue(shadowOf((Application) context).hasReceiverForIntent(plug));
        // Stopping unregisters the receiver and closes the cover, logged as closeDev.
        main.stop();
        assertFalse(shadowOf((Application) context).hasReceiverForIntent(plug));
        assertEquals("closeDev", ShadowLog.getLogsForTag("CoverAPI").get(0).msg);
        // Showing the screen again registers the receiver anew.
        main.start().resume();
        assertTrue(shadowOf((Application) context).hasReceiverForIntent(plug));
        main.pause().stop().destroy();
    }

    @Test
    public void theHeroCoverSwitchesModesAndDrivesTheDecks() throws Exception {
        ActivityController<CrossDJActivity> main = AppTestSupport.startMainScreen();
        CrossDJActivity activity = main.get();
        ShadowLog.clear();
        // Unplug then plug: the log holds closeDev, then openDev.
        context.sendBroadcast(new Intent(PLUG_ACTION).putExtra("state", "FT5X06_UNPLUG"));
        context.sendBroadcast(new Intent(PLUG_ACTION).putExtra("state", "FT5X06_PLUG"));
        AppTestSupport.idle();
        assertEquals("closeDev", ShadowLog.getLogsForTag("CoverAPI").get(0).msg);
        assertEquals("openDev", ShadowLog.getLogsForTag("CoverAPI").get(1).msg);

        // The FX mode button (panel 459, 560), then deck A's next-effect button (405, 300), acting on release.
        IntProbe probe = new IntProbe();
        // "(I)V" is a method taking one int and returning nothing; the probe counts selected_fx
        // calls for deck A.
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.FX_A, "selected_fx", "jobs/AppJobsTest$IntProbe", "value", "(I)V", probe);
        coverTap(activity, 459, 560);
        assertEquals(CoverAPI.PanelMode.FX, CoverAPI.getCurrentPanelMode());
        coverTap(activity, 405, 300);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.FX_A, probe);
        // The next-effect button acts on release, so one tap gives exactly one call.
        assertEquals(1, probe.values.size());
        main.pause().stop().destroy();
    }

    @Test
    public void theCoverPadLedsComeBackWhereThePadIsAfterAnotherMode() throws Exception {
        ActivityController<CrossDJActivity> main = AppTestSupport.startMainScreen();
        CrossDJActivity activity = main.get();
        plugTheCoverInFxMode(activity);
        coverTap(activity, 459, 180); // deck A's FX hold, so the pad stays lit
        // A slide on deck A's pad to x 0.625, y 0.25: the third of four LED columns, the second LED.
        coverTouch(activity, 90, 300, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        coverTap(activity, 459, 470); // MIXER mode
        coverTap(activity, 459, 560); // FX mode
        // toString copies the LED page, so these checks read its state at this moment.
        String ledPage = ReflectionHelpers.getStaticField(CoverAPI.class, "FX_PAGE").toString();
        assertEquals("0000", ledPage.substring(58, 62));
        assertEquals("0100", ledPage.substring(46, 50));
        coverTap(activity, 459, 180); // hold off again: the cover's button states are static
        main.pause().stop().destroy();
    }

    @Test
    public void aCancelledTouchLetsGoOfEveryFingerOnTheCover() throws Exception {
        ActivityController<CrossDJActivity> main = AppTestSupport.startMainScreen();
        CrossDJActivity activity = main.get();
        plugTheCoverInFxMode(activity);
        // Deck A's and deck B's next-effect buttons held by two fingers, then the gesture is cancelled.
        coverFingers(activity, MotionEvent.ACTION_DOWN, 405, 300);
        // A second finger, pointer index 1, goes down while the first stays held.
        coverFingers(activity, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 405, 300, 405, 900);
        // Keeping the StringBuffer itself, not a copy, lets the checks after the cancel read the
        // updated page.
        StringBuffer ledPage = ReflectionHelpers.getStaticField(CoverAPI.class, "FX_PAGE");
        assertEquals("1111", ledPage.substring(50, 52) + ledPage.substring(18, 20));
        // A cancel lists both fingers, and both buttons' LEDs must go dark together.
        coverFingers(activity, MotionEvent.ACTION_CANCEL, 405, 300, 405, 900);
        assertEquals("0000", ledPage.substring(50, 52) + ledPage.substring(18, 20));
        main.pause().stop().destroy();
    }

    @Test
    public void aUsbMidiControllerIsChosenOpenedAndNamed() throws Exception {
        engineStartsWithStorage(); // its MIDI manager then listens to this app's USB broadcasts
        ActivityController<CrossDJActivity> main = AppTestSupport.startMainScreen();
        CrossDJActivity activity = main.get();
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice controller = midiDevice(0x08E4, 0x190);
        // false leaves the device without permission, so the app has to ask for it and wait for
        // the permission broadcast.
        shadowOf(usb).addOrUpdateUsbDevice(controller, false);
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        // Settings' Connect: the first USB-MIDI device is chosen; a refused permission leaves it alone.
        connectFromSettings(activity, background);
        // A refused permission shows no dialog and leaves the device unopened.
        context.sendBroadcast(new Intent(USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, controller).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        AppTestSupport.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        connectFromSettings(activity, background);
        // A granted permission opens the device, and the success dialog names it.
        context.sendBroadcast(new Intent(USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, controller).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        AppTestSupport.idle();
        assertEquals(context.getString(R.string.connection_to_device_succeed, "PIONEER DDJ-SB"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Unplugged. Robolectric's USB connection writes the reader's IN transfers into its OUT pipe, which fills up
        // and holds the reader in a wait that would swallow the stop: closing the pipe frees it.
        Object device = ReflectionHelpers.getField(((CrossNativeInterface) CrossDJApplication.cross).midiManager, "midiDevice");
        // Reflection reaches the MIDI device's open connection and the shadow's pipe behind it.
        UsbDeviceConnection connection = ReflectionHelpers.getField(device, "connection");
        PipedInputStream pipe = ReflectionHelpers.getField(Shadow.extract(connection), "outgoingDataPipedInputStream");
        pipe.close();
        // notifyAll needs the pipe's monitor; it wakes a reader waiting on the pipe, which then
        // sees it closed.
        synchronized (pipe) {
            pipe.notifyAll();
        }
        // Gives the reader thread time to leave its wait before the detach stops it.
        Thread.sleep(200);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, controller));
        AppTestSupport.idle();
        // The detach broadcast clears the manager's device.
        assertNull(ReflectionHelpers.getField(((CrossNativeInterface) CrossDJApplication.cross).midiManager, "midiDevice"));
        main.pause().stop().destroy();
    }

    @Test
    public void onlyPlayedTracksStaySelectableWhileTracksAreLocked() {
        MatrixCursor songs = new MatrixCursor(new String[]{"_id", "track_id"});
        songs.addRow(new Object[]{1, 11});
        songs.addRow(new Object[]{2, 12});
        SongsAdapter adapter = new SongsAdapter(context, songs, 0);
        // This hero build is the full app: nothing locks the collection.
        assertTrue(InAppBillingManager.FULL_APP && adapter.isEnabled(0) && adapter.isEnabled(1));
        // As the free version's lock would: a track played this session stays, the others wait.
        CollectionActivity.tracksLocked = true;
        // Track ids are kept as strings; "11" is the first row's track_id.
        CollectionActivity.trackPlayed.add("11");
        assertTrue(adapter.isEnabled(0));
        assertFalse(adapter.isEnabled(1));
    }

    @Test
    public void theJuceBridgeShowsBoxesOpensUrlsAndSharesTheClipboard() throws Exception {
        ActivityController<CrossDJActivity> main = AppTestSupport.startMainScreen();
        CrossDJApplication app = (CrossDJApplication) context;
        // The box shows the given message; which button is pressed is the caller's to handle.
        app.showYesNoCancelBox("Sampler", "Save the bank?", 42);
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save the bank?", shadowOf(box).getMessage().toString());
        // The negative button dismisses the box.
        box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertFalse(box.isShowing());

        app.launchURL("https://help.invalid/manual");
        // The address goes out as the data of a started activity.
        assertEquals("https://help.invalid/manual", shadowOf(main.get()).getNextStartedActivity().getDataString());
        app.setClipboardContent("126.0 BPM");
        assertEquals("126.0 BPM", app.getClipboardContent());
        // The country's display name under the test's default locale.
        assertEquals("United States", CrossDJApplication.getLocaleValue(true));
        // Only HTTP addresses give a stream: a local file or a malformed address is refused.
        File page = new File(context.getCacheDir(), "page.txt");
        page.createNewFile();
        assertNull(CrossDJApplication.createHTTPStream(page.toURI().toString(), false, null, "", 1000, new StringBuffer(), 0, 0));
        assertNull(CrossDJApplication.createHTTPStream("no address", false, null, "", 1000, new StringBuffer(), 0, 0));
        main.pause().stop().destroy();
    }

    @Test
    public void theCodecDecodesForTheEngineAndTheRecorderEncodes() throws Exception {
        File wav = AppTestSupport.writeWav(new File(context.getCacheDir(), "loop.wav"), 1, 120);
        // Skips the 44-byte WAV header; 88200 bytes are one second of mono 16-bit sound at 44100
        // Hz, 44100 frames of 2 bytes.
        byte[] pcm = Arrays.copyOfRange(Files.readAllBytes(wav.toPath()), 44, 44 + 88200);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 44100, 1);
        format.setLong(MediaFormat.KEY_DURATION, 1000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(wav.getPath()), format, pcm);
        // Size in milliseconds from the 1000000 microseconds of the format: 1000. In bytes: 1 s ×
        // 44100 × 1 channel × 2 bytes = 88200.
        assertEquals(1000, AudioCodec.getTrackSize(wav.getPath()));
        assertEquals(88200, AudioCodec.getTrackSizeInBytes(wav.getPath()));

        EngineReader reader = new EngineReader();
        assertTrue(reader.createDecoderForFile(wav.getPath(), 7, false));
        // The engine is told the length in samples, 44100 for one second.
        assertEquals(44100, reader.lengthInSamples, 0);
        // The decoder hands over whole buffers, so a request for 1000 can deliver more.
        reader.read_request(1000);
        assertTrue(reader.frames >= 1000);
        // the first beat's click, as the file holds it
        assertArrayEquals(Arrays.copyOf(pcm, 40), reader.firstBytes);
        // After the decoder is released, a further read delivers nothing, so frames stays the
        // same.
        reader.releaseDecoder(0);
        AppTestSupport.idle();
        int frames = reader.frames;
        reader.read_request(1000);
        assertEquals(frames, reader.frames);

        // The recorder's encoder, fed by the engine with the decks' mix (silence here), ends in a saved mix.
        engineStartsWithStorage();
        // The engine feeds this encoder the decks' mix, silent here.
        Recorder recorder = (Recorder) CrossDJApplication.cross.getRecorder();
        // Waits up to 250 rounds of 20 ms, five seconds, for the record time to reach 20.
        assertTrue(recorder.startRecording(context));
        for (int i = 0; i < 250 && recorder.getRecordTime() < 20; i++)
            Thread.sleep(20);
        assertTrue(recorder.isRecording());
        recorder.stopRecording();
        AppTestSupport.idle();
        String[] saved = new File(recorder.getRecordDirectory()).list();
        assertEquals(1, saved.length);
        // A single saved mix, an MP4 of at least 1024 bytes.
        assertTrue(saved[0].endsWith(".mp4") && new File(recorder.getRecordDirectory(), saved[0]).length() >= 1024);
    }

    @Test
    public void uploadDetailsNameTheMixFileEvenWithoutItsSession() throws Exception { // SessionManager.prepareUpload: a mix whose session is gone
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        StringProbe probe = new StringProbe();
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.REMOTE_MEDIA, "upload_started", "jobs/AppJobsTest$StringProbe",
                "value", "(Ljava/lang/String;)V", probe);
        String path = new File(context.getCacheDir(), "Night.wav").getPath();
        long mixId = insertMix("Night", path);
        SessionManager sessions = SessionManager.getInstance(context);
        ShadowLog.clear();
        // The mix's path exists only in the mix row; the upload must still name its file.
        sessions.prepareUpload(RemoteMediaServices.RemoteServices.MIXCLOUD, mixId, "Night", "Warm-up", path, "cover.png", "house");
        sessions.launchUpload(RemoteMediaServices.RemoteServices.MIXCLOUD);
        // Runs the preparation held in the executor; the upload itself then starts on the engine's
        // thread.
        background.runAll();
        // Polls up to 200 times 10 ms for the engine's upload_started call.
        for (int i = 0; i < 200 && probe.values.isEmpty(); i++)
            Thread.sleep(10); // the upload runs on the engine's own thread
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.REMOTE_MEDIA, probe);
        // The event value is the service's name, a colon and the mix's path.
        assertEquals("Mixcloud:" + path, probe.values.get(0));
        // The missing session is logged, and the upload goes on anyway.
        assertEquals("Cannot retrieve linked history", ShadowLog.getLogsForTag("Upload Mix").get(0).msg);
    }

    /**
     * The broadcast action that carries the cover panel's plug state.
     */
    private static final String PLUG_ACTION = "com.tcl.djboard.MYBROADCAST";
    /**
     * The action of the USB permission reply that the MIDI code asks for.
     */
    private static final String USB_PERMISSION = "com.noisepages.nettoyeur.usb.USB_PERMISSION";

    @After
    public void resetStatics() {
        // The cover's panel mode and the collection's lock flags are static, so they go back to
        // their defaults for the next test.
        CoverAPI.setPanelMode(CoverAPI.PanelMode.MIXER);
        CollectionActivity.tracksLocked = false;
        CollectionActivity.trackPlayed.clear();
        // Done after each test, so every test's Application stays reachable for the whole run.
        applicationsOfEarlierTests.add(context);
    }

    /** A touch of the cover panel at panel coordinates (x across the short side, y along the long side). */
    private static void coverTap(Activity activity, float x, float y) {
        // A tap is a press and a release at the same point.
        coverTouch(activity, x, y, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    private static void coverTouch(Activity activity, float x, float y, int... actions) {
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        for (int action : actions) {
            // Panel coordinates map onto the screen: panel y becomes screen x as y − 1 + 100,
            // panel x becomes screen y as screen height minus x; coverTap(459, 560) on a screen
            // 800 high lands at (659, 341).
            MotionEvent event = MotionEvent.obtain(0, 0, action, y - 1 + 100, screen.y - x, 0);
            shadowOf(event).setDevice(ShadowInputDevice.makeInputDeviceNamed("tcl-tpd"));
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        // Lets the work posted by the events run before the caller checks anything.
        AppTestSupport.idle();
    }

    /** One event of fingers on the cover panel, given as x, y pairs in panel coordinates; finger i has pointer id i. */
    private static void coverFingers(Activity activity, int action, float... xy) {
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        // One pointer for each x, y pair.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            // The same mapping as coverTouch, for each finger.
            at[i].x = xy[2 * i + 1] - 1 + 100;
            at[i].y = screen.y - xy[2 * i];
        }
        // One event carrying every finger, each with its own pointer id.
        MotionEvent event = MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        shadowOf(event).setDevice(ShadowInputDevice.makeInputDeviceNamed("tcl-tpd"));
        activity.dispatchTouchEvent(event);
        event.recycle();
        AppTestSupport.idle();
    }

    private static void connectFromSettings(CrossDJActivity activity, PausedExecutorService background) {
        // The settings screen is only recorded; its result with connectToMidiController set plays
        // the part of its Connect button.
        activity.findViewById(R.id.settingsButton).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("connectToMidiController", true));
        background.runAll();
        AppTestSupport.idle();
    }

    @Test
    public void aSeekSkipsToTheAskedFrameEvenPastAWholeDecodedBuffer() throws Exception {
        File wav = AppTestSupport.writeWav(new File(context.getCacheDir(), "seek.wav"), 1, 120);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 44100, 1);
        format.setLong(MediaFormat.KEY_DURATION, 1000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(wav.getPath()), format, Arrays.copyOfRange(Files.readAllBytes(wav.toPath()), 44, 44 + 88200));
        EngineReader whole = new EngineReader(), sought = new EngineReader();
        assertTrue(whole.createDecoderForFile(wav.getPath(), 7, false) && sought.createDecoderForFile(wav.getPath(), 7, false));
        // One reader from frame 0 and one sought to frame 300, both asked for the whole second.
        whole.seek_request(0);
        sought.seek_request(300);
        whole.read_request(44100);
        sought.read_request(44100);
        // The sought reader delivers 300 frames fewer, 44100 against 43800, however the decoded
        // buffers fall.
        assertEquals(300, whole.frames - sought.frames);
    }

    private void plugTheCoverInFxMode(CrossDJActivity activity) {
        context.sendBroadcast(new Intent(PLUG_ACTION).putExtra("state", "FT5X06_PLUG"));
        AppTestSupport.idle();
        coverTap(activity, 459, 560); // FX mode
    }

    /** A USB device with one MIDI-streaming interface with a bulk input and a bulk output. */
    private static UsbDevice midiDevice(int vendorId, int productId) {
        // The audio class with subclass 3, the MIDI-streaming interface of the USB standard.
        UsbInterface midi = new UsbInterface(0, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
        // 0x81 is the IN endpoint 1 and 0x01 the OUT endpoint 1, both bulk with 64-byte packets.
        midi.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0, 50);
        configuration.setInterfaces(new Parcelable[]{midi});
        return new UsbDevice.Builder("/dev/bus/usb/001/004", vendorId, productId, 0, 0, 0, "Pioneer", "DDJ-SB", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, true, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Receives engine values by the callback protocol of the app's listeners. */
    public static class IntProbe {
        /**
         * Values in the order the engine called.
         */
        final List<Integer> values = new ArrayList<Integer>();

        public void value(int value) {
            values.add(value);
        }
    }

    public static class StringProbe {
        /**
         * A thread-safe list, since the engine's thread adds while the test thread polls isEmpty.
         */
        final List<String> values = new java.util.concurrent.CopyOnWriteArrayList<String>();

        public void value(String value) {
            values.add(value);
        }
    }

    /** The engine's side of a decoder: what AudioCodec hands over (the engine stand-in creates no decoder). */
    private static class EngineReader extends AudioCodec {
        /**
         * The sound's length as the decoder reports it to the engine.
         */
        double lengthInSamples;
        /**
         * The sum of the sizes handed over, in the unit read_request and seek_request use, as the
         * seek test's 300 shows.
         */
        int frames;
        /**
         * A copy of the start of the first delivered buffer.
         */
        byte[] firstBytes;
        /**
         * The codec's buffer array, which dataAvailable indexes by bufferId.
         */
        ByteBuffer[] buffers;

        @Override
        protected void sendMediaInfoToNativeAudioFormat(long handler, int channels, int rate, int bytesPerSample, double length) {
            lengthInSamples = length;
        }

        @Override
        protected void sendBufferToNativeAudioFormat(long handler, ByteBuffer[] decoderBuffers) {
            buffers = decoderBuffers;
        }

        @Override
        protected void dataAvailable(long handler, int bufferId, int offset, int size) {
            // the engine copies the frames while called back, before the buffer goes back to the codec
            if (firstBytes == null) {
                // Only the first callback is copied: 40 bytes, 20 mono 16-bit frames.
                firstBytes = new byte[40];
                for (int i = 0; i < 40; i++)
                    firstBytes[i] = buffers[bufferId].get(offset + i);
            }
            // Every callback adds its size, the first one included.
            frames += size;
        }

        @Override
        protected void noMoreDataAvailable(long handler) {
        }

        @Override
        protected void registerListenerToNativeHandler(long handler, String event, String listenerClass, String method, String signature, Object listener) {
        }
    }

    private static File writePng(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 picture, the width the mix screen's check expects.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The engine starts as at app start, on a device whose shared storage is mounted (Robolectric's is not). */
    private void engineStartsWithStorage() {
        // Robolectric's shared storage is unmounted by default, and the engine's init must succeed
        // on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(CrossDJApplication.cross.init(context));
    }

    /**
     * Inserts a mix row and returns its id, taken from the new row's URI.
     */
    private long insertMix(String title, String path) {
        ContentValues mix = new ContentValues();
        mix.put("title", title);
        mix.put("_data", path);
        mix.put("duration", 1000);
        return ContentUris.parseId(context.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, mix));
    }

    /** My Mixes lists the mix; its edit button opens the editor. */
    private EditMyMixActivity openEditor(long mixId) {
        MyMixesActivity myMixes = Robolectric.buildActivity(MyMixesActivity.class).setup().get();
        ListView list = (ListView) myMixes.findViewById(android.R.id.list);
        // The list loads in the background; up to 100 rounds of 50 ms and background flushes wait
        // for its first row.
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            AppTestSupport.idleFor(50);
            Robolectric.flushBackgroundThreadScheduler();
        }
        // The mix is expected as the first row; the intent's mix_id check below stops the test if
        // another mix shows instead.
        list.getChildAt(0).findViewById(R.id.editMixButton).performClick();
        Intent intent = shadowOf(myMixes).getNextStartedActivity();
        assertEquals(mixId, intent.getLongExtra("mix_id", -1));
        return Robolectric.buildActivity(EditMyMixActivity.class, intent).setup().get();
    }

    private void assertMix(long mixId, String title, String path, String comments, String cover) {
        // Reads the mix's row by id and compares title, path, comments and cover, any of which may
        // be null.
        try (Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(CrossMediaStore.MyMixes.CONTENT_URI, mixId), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(title, c.getString(c.getColumnIndexOrThrow("title")));
            assertEquals(path, c.getString(c.getColumnIndexOrThrow("_data")));
            assertEquals(comments, c.getString(c.getColumnIndexOrThrow("comments")));
            assertEquals(cover, c.getString(c.getColumnIndexOrThrow("cover_art")));
        }
    }
}
