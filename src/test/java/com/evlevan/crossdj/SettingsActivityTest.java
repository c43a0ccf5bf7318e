/*
 * Opens SettingsActivity the way the DJ screen does: a click on the settings button records a
 * started activity, that intent builds the settings screen, and returnToDjScreen hands the
 * finished screen's result code and intent back to CrossDJActivity and idles. The tutorial and
 * MIDI tests check what the DJ screen does with that result; the scroll test checks that recycled
 * ChoiceBarPreference rows show the same buttons as a freshly filled row.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.evlevan.crossdj.widgets.ChoiceBarPreference;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdjhero.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings opened from the More view finish with the results the DJ screen acts on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private CrossDJActivity activity;
    private Intent request;
    private SettingsActivity settings;
    private ListView preferences;

    @Before
    public void openSettings() {
        // The qualifiers are set before the activity is built so its layout resolves for an 800 by
        // 480 landscape screen.
        RuntimeEnvironment.setQualifiers("+w800dp-h480dp-land-hdpi");
        activity = Robolectric.buildActivity(CrossDJActivity.class).setup().get();
        activity.findViewById(R.id.settingsButton).performClick();
        // The click only records the start; the settings activity is built from this same intent
        // so receiveResult can match it later.
        request = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), request.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        // Runs what setup posted before the preference list is read.
        shadowOf(Looper.getMainLooper()).idle();
        preferences = (ListView) settings.findViewById(android.R.id.list);
    }

    private void returnToDjScreen() {
        assertTrue(settings.isFinishing());
        // receiveResult matches the result to the request intent, delivering it to the DJ screen;
        // idling then runs what that posts.
        shadowOf(activity).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theTutorialEntryStartsTheTutorial() {
        // tutoView is static on CrossDJActivity, so it is read before and after the result without
        // holding a view reference.
        assertNotEquals(View.VISIBLE, CrossDJActivity.tutoView.getVisibility());
        for (int i = 0; i < preferences.getCount(); i++) {
            Object item = preferences.getItemAtPosition(i);
            if (item instanceof Preference && "tutorial".equals(((Preference) item).getKey())) {
                // The click is found by the preference's key and made with its position; no row
                // view is passed.
                preferences.performItemClick(null, i, i);
            }
        }
        returnToDjScreen();
        assertEquals(View.VISIBLE, CrossDJActivity.tutoView.getVisibility());
    }

    @Test
    public void everyRowShowsOnlyItsOwnButtonsAfterScrolling() {
        for (int step = 0; step < 3 * preferences.getCount(); step++) {
            // Scrolls 40 pixels at a time for the first half of the 3 times count steps, then back
            // up for the second half, so rows leave the screen and are reused.
            preferences.scrollListBy(step < 3 * preferences.getCount() / 2 ? 40 : -40);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < preferences.getChildCount(); i++) {
                Object item = preferences.getItemAtPosition(preferences.getFirstVisiblePosition() + i);
                if (item instanceof ChoiceBarPreference) {
                    // The row on screen holds the same buttons as a row the preference fills anew.
                    View fresh = ((Preference) item).getView(null, preferences);
                    // The preference key is the failure message, naming the row that differs.
                    assertEquals(((Preference) item).getKey(), buttons(fresh), buttons(preferences.getChildAt(i)));
                }
            }
        }
    }

    private static List<String> buttons(View row) {
        List<String> texts = new ArrayList<String>();
        // Texts are gathered in view-tree order under choiceWidgetLayout, so the comparison also
        // checks the buttons' order.
        for (CrossButton button : AppTestSupport.findViews(row.findViewById(R.id.choiceWidgetLayout), CrossButton.class))
            texts.add(button.getTextToDisplay());
        return texts;
    }

    @Test
    public void theMidiConnectButtonLooksForAController() {
        // Any AsyncTask started by the click or the result is queued here and runs only at runAll;
        // idling afterwards delivers its outcome on the main looper, where the dialog is shown.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        preferences.findViewWithTag("MidiCtrlBtn").performClick();
        returnToDjScreen();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no MIDI controller attached, the search ends in the no-device message.
        assertEquals(activity.getString(R.string.no_device_detected), shadowOf(dialog).getMessage().toString());
    }
}
