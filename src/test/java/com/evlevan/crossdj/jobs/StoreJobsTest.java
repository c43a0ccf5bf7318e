/*
 * Robolectric tests for the pack store list, the ad banners, the launch-time commercial and
 * rate-me popups and the settings screen. Each test queues AsyncTask work on a paused executor,
 * which runs only when settle() drains it, while idle() runs posted main-thread work. Billing
 * state lives in the static OwnedItems set and the InAppBillingManager flags, and close() resets
 * both after each test. The popup tests seed the SharedPreferences counters directly and install a
 * Play Store package record, because the tests assert that nothing is counted without one.
 */
package com.evlevan.crossdj.jobs;

import static com.evlevan.crossdj.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.OwnedItems;
import com.evlevan.crossdj.AppTestSupport;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossDJStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.SettingsActivity;
import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.rateme.RateMeManager;
import com.evlevan.crossdj.utils.CommercialPopupManager;
import com.evlevan.crossdjhero.R;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

/** Store, ads, the launch popups and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used to move first-launch and
     * last-prompt times two or four days into the past.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Holds each queued AsyncTask until runAll(). The same executor is handed to the main screen
     * in start(), so its background work waits for settle() too.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Set only by start(). It stays null in tests that build no main screen, which close() checks.
     */
    private ActivityController<CrossDJActivity> controller;
    private CrossDJActivity activity;
    private SettingsActivity settings;
    /**
     * The intent the DJ screen fired to open settings. returnToDjScreen() delivers the settings
     * result against it.
     */
    private Intent settingsRequest;

    @Before
    public void runBackgroundWorkOnDemand() {
        // This has to happen before any activity is built, so that every AsyncTask they start
        // lands on the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void close() {
        // Requerying inventory after clearing is what makes the cleared set take effect. The popup
        // rules test relies on the same add-then-query order.
        OwnedItems.get().clear();
        CrossDJApplication.iabManager.queryInventory();
        InAppBillingManager.FULL_APP = true; // this package's value
        // Only tests that called start() have a main screen to tear down.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @Test
    public void theStoreListsThePacksUnpaidAndOnlyBillingSellsOne() {
        CrossDJStore store = Robolectric.buildActivity(CrossDJStore.class).setup().get();
        // Lets the store's background work finish so the list holds every pack.
        settle();
        ListView list = store.getListView();
        // The list shows one row per known pack.
        assertEquals(InAppBillingManager.inAppInformation.size(), list.getCount());
        int automix = -1;
        for (int i = 0; i < list.getCount(); i++) {
            assertTrue("not owned, so for sale", list.getAdapter().isEnabled(i));
            // Remembers the automix row. If no row has that sku, automix stays -1.
            if ("automix".equals(((InAppDesc) list.getItemAtPosition(i)).getSku()))
                automix = i;
        }
        // Billing gives no purchase flow here, so the click starts nothing, as the next two
        // asserts check.
        list.performItemClick(null, automix, automix);
        assertNull("billing refuses: no purchase screen", shadowOf(store).getLastIntentSenderRequest());
        assertFalse(InAppBillingManager.isPackPurchased("automix"));

        // The purchase screen's answer, once billing owns the pack.
        OwnedItems.get().add("automix");
        // Plays the purchase screen's OK answer after the pack has been marked owned. The store
        // then reports the pack as purchased and disables its row.
        shadowOf(store).callOnActivityResult(10001, Activity.RESULT_OK, okResult());
        assertTrue(InAppBillingManager.isPackPurchased("automix"));
        assertFalse("an owned pack is no longer for sale", list.getAdapter().isEnabled(automix));
    }

    @Test
    public void adsShowInTheFreeVersionOnly() throws Exception {
        // The provider is registered before start() so the startup sync finds the song; 3000 is
        // its duration in milliseconds.
        TestMediaStore.register().addAudio("/music/song.wav", "Song", "Ann", "Red", null, 3000); // the start's sync lists it
        start();
        // FULL_APP is true here, as close() restores it after every test.
        assertEquals("the full app", 0, songsScreenAds());
        // Changing the static flag after start is enough, because songsScreenAds() builds a fresh
        // collection screen each time.
        InAppBillingManager.FULL_APP = false;
        assertTrue("the free app", songsScreenAds() > 0);
    }

    @Test
    public void aCommercialPopupOffersAnUnownedPackAtLaunch() throws Exception {
        // Without this package the popup managers count no launches.
        installPlayStore();
        // Seeds two launches and a first launch two days ago, so the launch in start() meets both
        // the count rule and the time rule.
        prefs("cross_commercial_popup").edit().putInt("PREF_TOTAL_LAUNCH_COUNT", 2)
                .putLong("PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH", System.currentTimeMillis() - 2 * DAY).commit();
        start();
        // The popup's background work must run before the dialog shows.
        settle();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertNotNull(popup.findViewById(R.id.commercialPopupLayout).getBackground());
        popup.findViewById(R.id.buyInAppBtn).performClick();
        // Tapping buy dismisses the popup even though billing then starts no purchase screen.
        assertFalse(popup.isShowing());
        assertNull("billing refuses the purchase", shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void theCommercialPopupWaitsThreeLaunchesAndADayThenComesEachLaunch() { // rules of CommercialPopupManager
        // A bare Activity host checks the manager's rules without the DJ screen's own startup.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences counts = prefs("cross_commercial_popup");
        assertFalse(commercialPopup(host));
        assertEquals("without the Play Store nothing is counted", 0, counts.getInt("PREF_TOTAL_LAUNCH_COUNT", 0));
        installPlayStore();
        // Three launches within the first day are not enough.
        for (int launch = 1; launch <= 3; launch++)
            assertFalse("launch " + launch + " of the first day", commercialPopup(host));
        // Backdating the first launch by two days meets the time rule. The three launches already
        // counted meet the count rule.
        counts.edit().putLong("PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH", System.currentTimeMillis() - 2 * DAY).commit();
        assertTrue(commercialPopup(host));
        // Closing the popup does not stop it: the next launch shows it again.
        ShadowDialog.getLatestDialog().findViewById(R.id.closeCommercialPopupBtn).performClick();
        assertTrue("then at every launch", commercialPopup(host));
        // Once full_features is owned and inventory is requeried, no popup is shown.
        OwnedItems.get().add("full_features");
        CrossDJApplication.iabManager.queryInventory();
        assertFalse("nothing left to sell", commercialPopup(host));
    }

    @Test
    public void rateMeAsksAfterThreeLaunchesAndADayAndRateOpensTheStorePage() throws Exception {
        installPlayStore();
        // Same seeding as the commercial test: two launches, with the first one two days ago.
        prefs("cross_rating").edit().putInt("PREF_TOTAL_LAUNCH_COUNT", 2)
                .putLong("PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH", System.currentTimeMillis() - 2 * DAY).commit();
        start();
        Dialog rateMe = ShadowDialog.getLatestDialog();
        assertTrue(rateMe.isShowing());
        // Rate now dismisses the dialog and opens the app's market page.
        rateMe.findViewById(R.id.ratenow).performClick();
        assertFalse(rateMe.isShowing());
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), page.getDataString());
        // After rating, a later run shows no dialog.
        assertFalse("rated: never asked again", rateMe(activity));
    }

    @Test
    public void rateMeAsksAgainAfterTenLaunchesAndThreeDaysUntilNever() { // rules of RateMeManager
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences counts = prefs("cross_rating");
        assertFalse(rateMe(host));
        assertEquals("without the Play Store nothing is counted", 0, counts.getInt("PREF_TOTAL_LAUNCH_COUNT", 0));
        installPlayStore();
        for (int launch = 1; launch <= 3; launch++)
            assertFalse("launch " + launch + " of the first day", rateMe(host));
        counts.edit().putLong("PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH", System.currentTimeMillis() - 2 * DAY).commit();
        assertTrue(rateMe(host));
        // Later restarts the wait, so ten more launches on the same day bring no prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.later).performClick();
        for (int launch = 1; launch <= 10; launch++)
            assertFalse("launch " + launch + " since, the same day", rateMe(host));
        // Moving the last prompt four days back meets the time rule, and the ten launches since
        // already meet the count.
        counts.edit().putLong("PREF_TIME_OF_LAST_PROMPT", System.currentTimeMillis() - 4 * DAY).commit();
        assertTrue(rateMe(host));
        ShadowDialog.getLatestDialog().findViewById(R.id.dontask).performClick();
        // Even 50 launches since and a last prompt near the epoch bring no prompt after don't ask.
        counts.edit().putInt("PREF_LAUNCHES_SINCE_LAST_PROMPT", 50).putLong("PREF_TIME_OF_LAST_PROMPT", 1).commit();
        assertFalse("never again", rateMe(host));
    }

    @Test
    public void settingsStoreAChoiceMailSupportAndAskToRestart() throws Exception {
        start();
        ListView preferences = openSettings();
        // The row's choice buttons carry their values as tags. Tapping the one tagged 8 stores 8
        // under sync_mode.
        row(preferences, "sync_mode").findViewWithTag(8).performClick();
        assertEquals(8, PreferenceManager.getDefaultSharedPreferences(activity).getInt("sync_mode", 0));

        // The contact_support row opens the mail dialog.
        preferences.performItemClick(null, position(preferences, "contact_support"), 0);
        Dialog mail = ShadowDialog.getLatestDialog();
        ((EditText) mail.findViewById(R.id.mailtext)).setText("Crackles on deck B");
        mail.findViewById(R.id.buttonSendMail).performClick();
        // Sending wraps a text intent in a chooser. Its text starts with the typed message and
        // then carries system information.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Crackles on deck B") && body.contains("System information"));

        // Choosing rec_type 1 shows an alert asking for a restart.
        row(preferences, "rec_type").findViewWithTag(1).performClick();
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.info_restart_app), shadowOf(restart).getMessage().toString());
        // Confirming finishes settings, and idle() lets that finish take effect before the result
        // is handed back.
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Handing the settings result to the DJ screen is what makes it finish and kill the
        // process.
        returnToDjScreen();
        assertTrue(activity.isFinishing());
        assertTrue("the engine reads the format once per process", ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void headphonesModeIsBoughtThenFollowsTheCable() throws Exception { // headset and advanced audio
        start();
        ListView preferences = openSettings();
        // The Preference object is kept so its summary and enabled state can be read after later
        // changes.
        Preference mixMode = (Preference) preferences.getItemAtPosition(position(preferences, "audio_mix_mode"));
        // The AudioInApp button asks billing to sell the mode. Billing refuses here, so no
        // purchase screen is started.
        row(preferences, "audio_mix_mode").findViewWithTag("AudioInApp").performClick();
        assertNull(shadowOf(settings).getLastIntentSenderRequest());
        // With a headset plugged in and the mode not owned, the summary offers the in-app
        // purchase.
        headset(1);
        assertEquals(activity.getString(R.string.advanced_audio_in_app_summary), mixMode.getSummary().toString());

        OwnedItems.get().add("advanced_audio");
        // Owning advanced_audio and replaying an OK purchase result switches the summary to the
        // cable text once idle() has run.
        shadowOf(settings).callOnActivityResult(10001, Activity.RESULT_OK, okResult());
        idle();
        assertEquals(activity.getString(R.string.advanced_audio_cable_summary), mixMode.getSummary().toString());
        // The cue controls stay hidden until mix mode 1 is chosen.
        View monitor = activity.findViewById(R.id.monitorCueLayout);
        assertEquals(View.GONE, monitor.getVisibility());
        row(preferences, "audio_mix_mode").findViewWithTag(1).performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("audio_mix_mode", 0));
        assertEquals("the DJ screen shows the cue controls", View.VISIBLE, monitor.getVisibility());

        // Unplugging disables the preference and changes its summary to the no-cable text.
        headset(0);
        assertFalse(mixMode.isEnabled());
        assertEquals(activity.getString(R.string.advanced_audio_no_cable_summary), mixMode.getSummary().toString());
        // The force button's tag is the string resource id, not the text.
        assertNotNull("unplugged, the mode can only be forced", row(preferences, "audio_mix_mode").findViewWithTag(R.string.force));
    }

    private ListView openSettings() {
        // The settings button only fires an intent, so the test captures it and builds
        // SettingsActivity from it.
        activity.findViewById(R.id.settingsButton).performClick();
        settingsRequest = shadowOf(activity).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, settingsRequest).setup().get();
        idle();
        // The settings screen's preferences are shown in the standard android list.
        return (ListView) settings.findViewById(android.R.id.list);
    }

    private void returnToDjScreen() {
        assertTrue(settings.isFinishing());
        // Robolectric does not pass results between these activities, so the result code and
        // intent of settings are handed over here.
        shadowOf(activity).receiveResult(settingsRequest, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
    }

    private void headset(int state) {
        // ACTION_HEADSET_PLUG carries state 1 for plugged and 0 for unplugged. idle() lets the
        // receivers handle it.
        settings.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        idle();
    }

    private static int position(ListView preferences, String key) {
        // Idles first so the adapter holds the current preferences. It throws AssertionError when
        // no row has the key, so a missing key fails the test by name.
        idle();
        for (int i = 0; i < preferences.getCount(); i++) {
            Object item = preferences.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey()))
                return i;
        }
        throw new AssertionError("no preference " + key);
    }

    /** The preference's row as the list makes it, with its choice buttons. */
    private static View row(ListView preferences, String key) {
        // Passing a null convertView builds a fresh row on each call, so it reflects the
        // preference's current state.
        return preferences.getAdapter().getView(position(preferences, key), null, preferences);
    }

    /** Opens the collection from deck A on its songs tab and counts the banners on the screen. */
    private int songsScreenAds() {
        AppTestSupport.tap(activity, activity.getPlayerFragment(0).getPlayerAreaView().findViewById(R.id.collectionBtn));
        ActivityController<CollectionActivity> collection = Robolectric.buildActivity(CollectionActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        ((ViewPager) collection.get().findViewById(R.id.listFrame)).setCurrentItem(2);
        settle();
        // Counts every AdView in the screen's view tree.
        int ads = AppTestSupport.findViews(collection.get().getWindow().getDecorView(), AdView.class).size();
        // Tearing the screen down after counting means each call starts a new collection screen.
        collection.pause().stop().destroy();
        return ads;
    }

    private boolean commercialPopup(Activity host) {
        // A popup counts only if a new dialog appeared and is showing. An unchanged latest dialog,
        // or one already dismissed, counts as none.
        Dialog before = ShadowDialog.getLatestDialog();
        new CommercialPopupManager(host).run();
        // The commercial popup needs its background work drained before its dialog appears.
        // rateMe() does no such step, so its dialog must appear during run().
        settle();
        Dialog after = ShadowDialog.getLatestDialog();
        return after != before && after.isShowing();
    }

    private static boolean rateMe(Activity host) {
        Dialog before = ShadowDialog.getLatestDialog();
        new RateMeManager(host).run();
        Dialog after = ShadowDialog.getLatestDialog();
        return after != before && after.isShowing();
    }

    private void start() throws Exception {
        // Starts the main screen in landscape at 800×480 dp and hdpi, with background work on the
        // paused executor.
        controller = AppTestSupport.startMainScreen("+w800dp-h480dp-land-hdpi", background);
        activity = controller.get();
    }

    private void settle() {
        idle();
        // The second idle() handles results that background tasks posted back to the main thread.
        background.runAll();
        idle();
    }

    private static SharedPreferences prefs(String name) {
        // The popup tests seed their counters in the cross_commercial_popup and cross_rating
        // files.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void installPlayStore() {
        // A bare package record under the Play Store's package name is enough for the popup
        // managers to start counting.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
    }

    /** The purchase screen's OK, as Play sends it. */
    private static Intent okResult() {
        // Carries only RESPONSE_CODE set to BILLING_RESPONSE_RESULT_OK.
        return new Intent().putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_OK);
    }
}
