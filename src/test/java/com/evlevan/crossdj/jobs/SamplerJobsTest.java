/*
 * Drives deck A's sampler on the DJ screen with taps, touches and drops: playing pads, choosing,
 * creating, renaming and deleting banks, editing pads, recording, gain and the purchase. open()
 * sets the purchase state and a saved bank before the screen starts, then shows the sampler with
 * the deck's switch; pads are read as children of the grid. Banks are folders on disk in the
 * samples manager's folder, found by reflection, and close() clears it after each test, restores
 * the factory bank and resets owned items. Samples load on another thread, so looping() polls with
 * short sleeps between UI idles.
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

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.OwnedItems;
import com.evlevan.crossdj.AppTestSupport;
import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossNativeInterface;
import com.evlevan.crossdj.audio.SamplesManager;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.PadButton;
import com.evlevan.crossdj.widgets.SamplerView;
import com.evlevan.crossdjhero.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

/** Jobs of deck A's sampler, opened with the deck's sampler switch on the DJ screen. */
@RunWith(RobolectricTestRunner.class)
public class SamplerJobsTest {

    /**
     * Kept so close() can take the screen down after each test.
     */
    private ActivityController<CrossDJActivity> controller;
    private CrossDJActivity activity;
    private SamplerView sampler;
    /**
     * One probe per test instance, so close() can unregister the same object a test registered.
     */
    private final GainProbe gain = new GainProbe();

    @After
    public void close() throws Exception {
        CrossDJApplication.cross.unRegisterListener(CBTarget.MIXER, gain);
        // controller stays null when a test fails before open().
        if (controller != null)
            controller.pause().stop().destroy();
        // Clearing owned items and querying again leaves the next test unpaid.
        OwnedItems.get().clear();
        CrossDJApplication.iabManager.queryInventory();
        // The banks live in the engine's one samples folder for the whole run: back to the factory bank alone.
        for (File bank : samplesDir().listFiles()) {
            // File.delete removes only empty folders, so each bank's files go first.
            for (File file : bank.listFiles())
                file.delete();
            bank.delete();
        }
        // Refills the emptied folder with the factory bank from the APK.
        samples().updateSamplesFromApk(RuntimeEnvironment.getApplication());
    }

    @Test
    public void padsPlayAndALoopedPadStops() throws Exception {
        // Paid with no saved bank, the factory bank "Tones" is loaded before the test goes on.
        open(true, null);
        PadButton looped = pad(2), oneShot = pad(0);
        assertEquals("tone_e", looped.getText());
        press(looped);
        assertTrue(looped.isPlaying() && looped.isLooping());
        // A second press on a looping pad stops it.
        press(looped);
        assertFalse(looped.isPlaying());
        press(oneShot);
        // A one-shot pad restarts on a second press instead of stopping.
        press(oneShot);
        assertTrue("a one-shot plays again", oneShot.isPlaying());
    }

    @Test
    public void aBankPickedInTheListFillsThePads() throws Exception { // unpaid: the pads show the bank's names
        writeBank("My Set", "kick.wav");
        open(false, null);
        CrossButton combo = (CrossButton) sampler.findViewById(R.id.samplerComboBox);
        assertEquals("Tones", combo.getTextToDisplay());
        tap(activity, combo);
        tapRow((ListView) sampler.findViewById(R.id.sampleBankList), "My Set");
        assertEquals("My Set", combo.getTextToDisplay());
        assertFalse(sampler.findViewById(R.id.sampleBankList).isShown());
        assertEquals("kick", pad(0).getText());
        // The bank's preset holds null for pads 1 to 3, so those pads stay empty.
        assertTrue(pad(1).isEmpty());
        // The pick is saved under the same key open() presets.
        assertEquals("My Set", PreferenceManager.getDefaultSharedPreferences(activity).getString("samplerBank0", null));
    }

    @Test
    public void aSampleNamedWithNoDotIsShownWholeAndCopied() throws Exception { // unpaid
        writeBank("Raw Set", "snare");
        open(false, "Raw Set");
        assertEquals("snare", pad(0).getText());
        // The clip carries the bank name and source pad index that a pad drag carries.
        ClipData dragged = ClipData.newIntent("", new Intent().putExtra("bankName", "Raw Set").putExtra("padIdx", 0));
        // The drop at (10, 10) is dispatched straight to pad 1, so no drag has to be started.
        pad(1).dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 10, 10, 0, 0, 0, null, dragged.getDescription(), dragged, null, null, false));
        // With no dot in the name, the copy's suffix "(1)" goes at the end of the whole name.
        assertEquals("snare(1)", samples().readPresetFile("Raw Set").getJSONArray("samples").getJSONArray(1).getString(0));
    }

    @Test
    public void aReattachedSamplerKeepsOneNewSetRow() throws Exception { // unpaid
        open(false, null);
        ViewGroup parent = (ViewGroup) sampler.getParent();
        int index = parent.indexOfChild(sampler);
        // Detaching and reattaching at the same index must not add a second "new set" header row.
        parent.removeView(sampler);
        parent.addView(sampler, index);
        assertEquals(1, ((ListView) sampler.findViewById(R.id.sampleBankList)).getHeaderViewsCount());
    }

    @Test
    public void aLoopStateFromTheEnginesThreadReachesThePadOnTheUiThread() throws Exception { // unpaid
        open(false, null);
        // loopListener is called off the UI thread; pad 0 stays unchanged until idle() runs the
        // posted work, which shows the update reaches the pad on the UI thread.
        Thread engine = new Thread(() -> sampler.loopListener(new float[]{0, 1}, 2));
        engine.start();
        engine.join();
        assertFalse(pad(0).isLooping());
        idle();
        assertTrue(pad(0).isLooping());
    }

    @Test
    public void banksAreCreatedRenamedAndDeleted() throws Exception { // unpaid
        open(false, null);
        ListView list = (ListView) sampler.findViewById(R.id.sampleBankList);
        tap(activity, sampler.findViewById(R.id.samplerComboBox));
        tapRow(list, activity.getString(R.string.add_new_set));
        // An empty name closes the dialog without creating a bank, so the list still holds only
        // the factory bank.
        assertFalse("no bank without a name", answer("").isShowing());
        assertEquals(1, samples().getBankList().size());
        tapRow(list, activity.getString(R.string.add_new_set));
        answer("Live Set");
        // A new bank is a folder with its own presets.json.
        assertTrue(new File(samplesDir(), "Live Set/presets.json").exists());

        View combo = sampler.findViewById(R.id.samplerComboBox);
        tap(activity, combo);
        // In edit mode each bank row shows icons: the right one renames the bank, the left one
        // deletes it.
        tap(activity, sampler.findViewById(R.id.editSampleBtn));
        tap(activity, combo);
        // Lets the list lay out its rows again before a row is looked up.
        idleFor(100);
        tap(activity, row(list, "Live Set").findViewById(R.id.rightIcon));
        answer("Night Set");
        idleFor(100);
        assertTrue(row(list, "Night Set") != null && row(list, "Live Set") == null);
        assertTrue(new File(samplesDir(), "Night Set").isDirectory());
        tap(activity, row(list, "Night Set").findViewById(R.id.leftIcon));
        idleFor(100);
        // Once the bank is deleted, its folder is gone and the factory row stays.
        assertTrue(row(list, "Night Set") == null && row(list, "Tones") != null);
        assertFalse(new File(samplesDir(), "Night Set").exists());
    }

    @Test
    public void padsAreEditedInACopyOfTheFactoryBank() throws Exception {
        open(true, null);
        tap(activity, sampler.findViewById(R.id.editSampleBtn));
        // The top-right part of pad 3 clears it; the first edit of the factory bank copies it to
        // "Tones(1)" and edits the copy, leaving the factory files in place.
        corner(pad(3), 0.9f, 0.1f);
        assertEquals("the factory bank is copied first", "Tones(1)", ((CrossButton) sampler.findViewById(R.id.samplerComboBox)).getTextToDisplay());
        assertTrue(pad(3).isEmpty());
        assertTrue(new File(samplesDir(), "Tones/tone_g.wav").exists());

        // The host has no drag surface (startDragAndDrop is refused): the first pad's drag is dropped as it carries it.
        corner(pad(0), 0.1f, 0.1f);
        ClipData dragged = ClipData.newIntent("", new Intent().putExtra("bankName", "Tones(1)").putExtra("padIdx", 0));
        // Dropping pad 0's sample on pad 3 makes a new file with "(1)" before the extension.
        pad(3).dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 10, 10, 0, 0, 0, null, dragged.getDescription(), dragged, null, null, false));
        assertEquals("tone_a(1)", pad(3).getText());

        // The bottom-left part toggles a pad's loop.
        corner(pad(1), 0.1f, 0.9f);
        assertTrue(pad(1).isLooping());

        // The bottom-right part opens a color chooser; green stores the first entry of the
        // greenColors array as pad 0's color.
        corner(pad(0), 0.9f, 0.9f);
        ShadowDialog.getLatestDialog().findViewById(R.id.colorChooserGreen).performClick();

        // The centre opens a name dialog, and the rename also renames the file to bell.wav.
        corner(pad(2), 0.5f, 0.5f);
        answer("bell");
        assertEquals("bell", pad(2).getText());

        // Every edit is saved in the copy's preset: each samples entry is [file, loop] and colors
        // holds each pad's color.
        JSONObject preset = samples().readPresetFile("Tones(1)");
        JSONArray pads = preset.getJSONArray("samples");
        assertEquals("tone_a(1).wav", pads.getJSONArray(3).getString(0));
        assertTrue(pads.getJSONArray(1).getBoolean(1));
        assertEquals("bell.wav", pads.getJSONArray(2).getString(0));
        assertTrue(new File(samplesDir(), "Tones(1)/bell.wav").exists());
        int[] green = activity.getResources().getIntArray(R.array.greenColors);
        assertEquals(green[0], preset.getJSONArray("colors").getJSONArray(0).getInt(0));
    }

    @Test
    public void aMicrophoneSampleIsRecordedOntoAnEmptyPad() throws Exception {
        writeBank("My Set", "kick.wav");
        // The package manager is made to report a microphone before the screen starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        open(true, "My Set");
        tap(activity, sampler.findViewById(R.id.recordSampleBtn));
        // In record mode a press and release on the empty pad 1 make the recording; idle() runs
        // the posted follow-up.
        touch(activity, pad(1), 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        touch(activity, pad(1), 0.5f, 0.5f, MotionEvent.ACTION_UP);
        idle();
        // The recorder stand-in writes no sound: the pad and the bank name the new sample.
        assertEquals("Voice_1", pad(1).getText());
        // The file is saved with the .mp4 extension, while the pad shows the name without it.
        assertEquals("Voice_1.mp4", samples().readPresetFile("My Set").getJSONArray("samples").getJSONArray(1).getString(0));
    }

    @Test
    public void samplerGainAndTheBoughtPackLoadsThePads() throws Exception {
        open(false, null);
        // The engine calls gainListener, whose signature "(D)V" takes one double and returns
        // nothing, whenever samplerA_gain changes.
        CrossDJApplication.cross.registerListener(CBTarget.MIXER, "samplerA_gain", "GainProbe", "gainListener", "(D)V", gain);
        // A press at 0.3 of the slider's height gives a gain near 1 - 0.3 = 0.7, within 0.1.
        touch(activity, sampler.findViewById(R.id.samplerVolumeSlider), 0.5f, 0.3f, MotionEvent.ACTION_DOWN);
        assertEquals(0.7, gain.value, 0.1);

        // Unpaid, the lock layout covers the pads and nothing loads, so pad 2 shows no loop within
        // 300 ms.
        assertTrue(sampler.findViewById(R.id.samplerNotPurchasedLayout).isShown());
        assertFalse("nothing loaded", looping(pad(2), 300));
        tap(activity, sampler.findViewById(R.id.buySamplerInAppBtn));
        // The purchase attempt is refused here, and the refusal only shows in the log.
        assertTrue(logged("Purchase of sampler refused"));

        // The store's purchase screen returns a bought pack.
        OwnedItems.get().add("sampler");
        // With the item now owned, an OK result delivered to the screen loads the factory bank and
        // removes the lock.
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, new Intent());
        assertTrue(looping(pad(2), 2000));
        assertFalse(sampler.findViewById(R.id.samplerNotPurchasedLayout).isShown());
        press(pad(2));
        assertTrue(pad(2).isPlaying());
    }

    /** Receives the sampler gain by the engine's callback protocol. */
    public static class GainProbe {
        /**
         * volatile, so a write from the engine's callback thread is seen by the test thread; -1
         * until the first call.
         */
        volatile double value = -1;

        public void gainListener(double value) {
            this.value = value;
        }
    }

    /** Starts the DJ screen, the pack bought or not and a bank chosen or not, and opens deck A's sampler. */
    private void open(boolean paid, String bank) throws Exception {
        // A fresh instance of the shared object for each screen start.
        BlinkingCentral.blinkingCentral = new BlinkingCentral();
        if (paid) {
            OwnedItems.get().add("sampler");
            // Querying again makes the owned item known before the screen starts.
            CrossDJApplication.iabManager.queryInventory();
        }
        // The bank is saved before the screen starts, so the sampler opens with it.
        if (bank != null)
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("samplerBank0", bank).commit();
        controller = AppTestSupport.startMainScreen();
        activity = controller.get();
        View deckA = activity.getPlayerFragment(0).getPlayerAreaView();
        sampler = (SamplerView) deckA.findViewById(R.id.samplerView);
        assertFalse(sampler.isShown());
        tap(activity, deckA.findViewById(R.id.btn_switch_sampler));
        assertTrue(sampler.isShown());
        // Only the paid factory bank is waited for; its looping pad 2 shows the load is done.
        if (paid && bank == null)
            assertTrue("the factory bank is loaded", looping(pad(2), 2000));
    }

    /** Whether the pad reports a loop within the time: the loader thread loads a bank's samples. */
    private static boolean looping(PadButton pad, int millis) throws Exception {
        // Polls every 20 ms up to millis / 20 times (2000 gives 100 tries), running posted UI work
        // each round.
        for (int i = 0; i < millis / 20 && !pad.isLooping(); i++) {
            Thread.sleep(20);
            idle();
        }
        return pad.isLooping();
    }

    private PadButton pad(int index) {
        // Pads are the grid's children in index order.
        return (PadButton) ((ViewGroup) sampler.findViewById(R.id.samplerGridPad)).getChildAt(index);
    }

    private void press(View view) {
        touch(activity, view, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        touch(activity, view, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        idle();
    }

    /** A touch in one of the nine parts of a pad in edit mode. */
    private void corner(View pad, float x, float y) {
        // x and y are fractions of the view's width and height.
        touch(activity, pad, x, y, MotionEvent.ACTION_DOWN);
        touch(activity, pad, x, y, MotionEvent.ACTION_UP);
        idle();
    }

    /** Types a name in the last name dialog and confirms it. */
    private static Dialog answer(String name) {
        // The name dialog reuses the playlist dialog's field and OK button ids.
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.playlistNameField)).setText(name);
        dialog.findViewById(R.id.buttonOkCreatePlaylist).performClick();
        idle();
        return dialog;
    }

    private static View row(ListView list, String name) {
        // Only rows on screen are children, so a row scrolled off or missing gives null.
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.itemName)).getText().toString()))
                return list.getChildAt(i);
        return null;
    }

    private void tapRow(ListView list, String name) {
        // Idles before the tap so the rows exist, and after it so the pick is handled.
        idleFor(100);
        press(row(list, name));
        idleFor(300);
    }

    private static boolean logged(String text) {
        // Searches the log messages Robolectric has captured.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg != null && item.msg.contains(text))
                return true;
        return false;
    }

    private static SamplesManager samples() {
        return ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
    }

    /** The folder the engine's samples manager keeps its banks in (set once, at the engine's start). */
    private static File samplesDir() throws Exception {
        // samplesDir is a private field read by reflection, so renaming it breaks every test here.
        Field dir = SamplesManager.class.getDeclaredField("samplesDir");
        dir.setAccessible(true);
        return (File) dir.get(samples());
    }

    /** A user's bank with one click sample on its first pad and three empty pads. */
    private static void writeBank(String name, String sample) throws Exception {
        File bank = new File(samplesDir(), name);
        bank.mkdirs();
        AppTestSupport.writeWav(new File(bank, sample), 0.5, 0);
        try (FileWriter preset = new FileWriter(new File(bank, "presets.json"))) {
            // Four pad entries: the first is [file, false], so it does not loop, the other three
            // are null, owned is false and colors is empty.
            preset.write("{\"owned\": false, \"samples\": [[\"" + sample + "\", false], null, null, null], \"colors\": []}");
        }
    }
}
