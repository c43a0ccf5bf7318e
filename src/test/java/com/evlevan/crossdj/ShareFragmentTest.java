/*
 * Runs the share flow on a fully started app: before each test a two-second 120 bpm WAV is written
 * to the cache and inserted as a My Mixes row, and the remote side is pointed at a temporary
 * folder and a slow upload rate through system properties. startUpload itself calls
 * openShareScreen and signIn, and each step uses the activity controllers the previous one left in
 * main, myMixes, share and uploads. Much of the work finishes later on other threads or posted
 * messages, so waitFor polls a condition while idling the main looper instead of asserting at
 * once. closeApp tears down what a test built so the next one starts afresh.
 */
package com.evlevan.crossdj;

import static com.evlevan.crossdj.AppTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.crossdj.services.UploadService;
import com.evlevan.crossdj.utils.SessionManager;
import com.evlevan.crossdj.widgets.UploadProgressBar;
import com.evlevan.crossdjhero.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Sign-in and upload of a mix from My Mixes' share screen, through the remote services' stand-in and its folder. */
@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {

    /**
     * TemporaryFolder gives each test an empty folder as the upload destination and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    private ActivityController<CrossDJActivity> main;
    private ActivityController<MyMixesActivity> myMixes;
    private ActivityController<ShareActivity> share;
    private ServiceController<UploadService> uploads;
    private File mix;

    @Before
    public void startWithARecordedMix() throws Exception {
        // System properties are process-wide and closeApp does not clear them, so each test sets
        // them again here.
        System.setProperty("crossdj.remote.dir", cloud.getRoot().getPath());
        System.setProperty("crossdj.remote.upload_rate", "50000"); // bytes a second: the 2 s mix takes about 3.5 s
        main = AppTestSupport.startMainScreen();
        // Two seconds at 120 bpm puts clicks at 0, 0.5, 1 and 1.5 s; the file is 44 header bytes
        // plus 88200 samples of 2 bytes, 176444 bytes in all.
        mix = AppTestSupport.writeWav(new File(main.get().getCacheDir(), "night.wav"), 2, 120);
        ContentValues row = new ContentValues();
        row.put("title", "Night mix");
        row.put("duration", "2000");
        row.put("_data", mix.getPath());
        main.get().getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, row);
    }

    @After
    public void closeApp() {
        ReflectionHelpers.setStaticField(SessionManager.class, "sInstance", null); // it keeps this test's context
        if (uploads != null)
            uploads.destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void signInThroughTheShareScreenShowsTheAccount() throws Exception {
        openShareScreen();
        Button login = (Button) share.get().findViewById(R.id.shareLoginButton);
        TextView user = (TextView) share.get().findViewById(R.id.shareUserName);
        // The login button's text shows the state: Sign in while signed out, Sign out once signed
        // in.
        assertEquals("Sign in", login.getText().toString());
        signIn();
        // The name shown after sign-in equals the JVM's user.name property.
        assertEquals(System.getProperty("user.name"), user.getText().toString());
        assertEquals("Sign out", login.getText().toString());
        assertTrue(share.get().findViewById(R.id.shareUploadButton).isEnabled());

        // A second click on the same button signs out; the text change is not immediate, hence
        // waitFor, and afterwards the name is empty and upload disabled.
        login.performClick();
        waitFor(() -> "Sign in".equals(login.getText().toString()));
        assertEquals("", user.getText().toString());
        assertFalse(share.get().findViewById(R.id.shareUploadButton).isEnabled());
    }

    @Test
    public void anUploadShowsItsProgressOnTheMixRowAndEndsWithTheMixInTheFolder() throws Exception {
        View row = startUpload();
        UploadProgressBar bar = (UploadProgressBar) row.findViewById(R.id.uploadProgressBar);
        // The bar on the mix row is fed by taskProgressListener on a scale of 1000; a value above
        // 0 shows the upload is running while the row is still visible.
        waitFor(() -> bar.getProgress() > 0);
        assertEquals(View.VISIBLE, row.getVisibility());

        File uploaded = new File(cloud.getRoot(), "night.wav");
        // The row is hidden when the upload ends, and the file is then expected in the temporary
        // folder under the mix's file name.
        waitFor(() -> row.getVisibility() == View.GONE);
        assertTrue(ShadowToast.showedToast(main.get().getString(R.string.upload_file_to_service_terminated, "night.wav", "SoundCloud")));
        // A complete upload ends at 1.0 times 1000, that is 1000.
        assertEquals(1000, bar.getProgress());
        // The uploaded file must be a byte-for-byte copy of the mix.
        assertArrayEquals(Files.readAllBytes(mix.toPath()), Files.readAllBytes(uploaded.toPath()));
    }

    @Test
    public void aCancelledUploadStops() throws Exception {
        View row = startUpload();
        UploadProgressBar bar = (UploadProgressBar) row.findViewById(R.id.uploadProgressBar);
        waitFor(() -> bar.getProgress() > 0);
        // At about 50000 bytes a second the 176444-byte mix takes roughly 3.5 s, so this cancel
        // arrives well before the end.
        row.findViewById(R.id.uploadCancelBtn).performClick();

        waitFor(() -> row.getVisibility() == View.GONE);
        assertTrue(ShadowToast.showedToast(main.get().getString(R.string.upload_file_to_service_cancelled, "night.wav", "SoundCloud")));
        // Progress stays below 1000 and no file is left in the destination folder.
        assertTrue(bar.getProgress() < 1000);
        assertFalse(new File(cloud.getRoot(), "night.wav").exists());
    }

    /** More, My Mixes, the mix row's share button, then SoundCloud in the share screen's services. */
    private void openShareScreen() {
        main.get().findViewById(R.id.moreBtn).performClick();
        idle();
        AppTestSupport.tap(main.get(), main.get().findViewById(R.id.myMixesButton));
        // My Mixes is built from the intent the tap recorded on the DJ screen.
        myMixes = Robolectric.buildActivity(MyMixesActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        idle();
        ListView mixes = (ListView) myMixes.get().findViewById(android.R.id.list);
        // Row 0 is expected to be the mix inserted before the test.
        mixes.getChildAt(0).findViewById(R.id.shareMixButton).performClick();
        // My Mixes is paused while the share screen is on top; startUpload resumes it after the
        // share screen is destroyed.
        myMixes.pause();
        share = Robolectric.buildActivity(ShareActivity.class, shadowOf(myMixes.get()).getNextStartedActivity()).setup();
        ((ListView) share.get().findViewById(R.id.listUploadServices)).performItemClick(null, 0, 0);
        idle();
    }

    /** Sign in opens the service's sign-in page, which sends the browser back to the share screen with an auth code. */
    private void signIn() throws Exception {
        share.get().findViewById(R.id.shareLoginButton).performClick();
        // Sign-in leaves the app through an ACTION_VIEW intent, which the test does not follow.
        assertEquals(Intent.ACTION_VIEW, shadowOf(share.get()).getNextStartedActivity().getAction());
        // newIntent delivers the redirect with its code as the browser would; the user name
        // appears only after the share screen has handled it, hence waitFor.
        share.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("crossdj://signin?code=7f3a")));
        waitFor(() -> ((TextView) share.get().findViewById(R.id.shareUserName)).getText().length() > 0);
    }

    /** Signs in, uploads, and returns to My Mixes once the upload has started; returns the mix row's SoundCloud line. */
    private View startUpload() throws Exception {
        openShareScreen();
        signIn();
        // As on a device, the started service is up before the upload's background task runs.
        PausedExecutorService background = new PausedExecutorService();
        // Held here, the upload's AsyncTask cannot run while the click starts the service; the
        // override is removed right after so later tasks run normally, and the held task waits for
        // runAll once the service is created.
        ShadowPausedAsyncTask.overrideExecutor(background);
        share.get().findViewById(R.id.shareUploadButton).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertTrue(share.get().isFinishing());
        // Started services are recorded on the application, not on the activity that started them.
        Intent service = shadowOf(main.get().getApplication()).getNextStartedService();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        uploads = Robolectric.buildService(UploadService.class, service).create();
        background.runAll();
        waitFor(() -> ShadowToast.showedToast(main.get().getString(R.string.upload_file_to_service_started, "night.wav", "SoundCloud")));
        // With the share screen destroyed and My Mixes resumed, the mix row is looked up on the
        // screen the user returns to.
        share.pause().stop().destroy();
        myMixes.resume();
        idle();
        // The upload line inside the mix row is found by its tag, the service's name.
        return ((ListView) myMixes.get().findViewById(android.R.id.list)).getChildAt(0).findViewWithTag("SoundCloud");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 400 times with 20 ms sleeps, about 8 s, idling the main looper each time so
        // posted UI updates land; the final assert fails if the condition still does not hold.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
