/*
 * Decides, each time run is called, whether to show a rating prompt, using launch counts and
 * timestamps kept in a private SharedPreferences file. run increments the counters, checks them
 * against the thresholds held in the fields, records the prompt time and opens the dialog built by
 * showDialog. The dialog's three buttons route to handleNow, handleNever and handleLater; the
 * first two set a flag that makes every later run return at once. forceShow opens the dialog
 * without touching any counter, and resetData wipes all stored state.
 */
package com.evlevan.crossdj.rateme;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.evlevan.crossdjhero.R;

public class RateMeManager {
	// Set the default values to what you want.
    private int mMinLaunchesUntilInitialPrompt = 3;
    /**
     * Thresholds used by run: the first prompt needs both the initial launch count and the initial
     * number of days since first launch; each later prompt needs both the next-prompt launch count
     * and the next-prompt number of days since the last prompt.
     */
    private int mMinDaysUntilInitialPrompt = 1;
    private int mMinLaunchesUntilNextPrompt = 10;
    private int mMinDaysUntilNextPrompt = 3;
    /**
     * When false, run returns early on devices where isPlayStoreInstalled finds no store package,
     * so the counters are never updated there.
     */
    private Boolean mRunWithoutPlayStore = false;

    /**
     * Preference file name and keys; all state lives in the file named NAME, opened with mode 0
     * (private to the app).
     */
    static class PREF {
        public static final String NAME = "cross_rating";
        private static final String DONT_SHOW_AGAIN = "PREF_DONT_SHOW_AGAIN";
        public static final String TIME_OF_ABSOLUTE_FIRST_LAUNCH = "PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH";
        public static final String TOTAL_LAUNCH_COUNT = "PREF_TOTAL_LAUNCH_COUNT";
        public static final String TIME_OF_LAST_PROMPT = "PREF_TIME_OF_LAST_PROMPT";
        public static final String LAUNCHES_SINCE_LAST_PROMPT = "PREF_LAUNCHES_SINCE_LAST_PROMPT";
    }

    /**
     * Clears every key, including the never-show flag, so the next run counts as a first launch
     * and prompting can start again.
     */
    public void resetData() {
        SharedPreferences prefs = mActivity.getSharedPreferences(PREF.NAME, 0);
        prefs.edit().clear().commit();
        Log.d(TAG, "Cleared RateMeMaybe shared preferences.");
    }

    private Activity mActivity;
    private SharedPreferences mPreferences;

    private static final String TAG = "CrossRating";

    public RateMeManager(Activity activity) {
        mActivity = activity;
        mPreferences = mActivity.getSharedPreferences(PREF.NAME, 0);
    }

    /**
     * Builds a title-less dialog from the rate_me layout; an outside tap does not dismiss it. The
     * buttons are looked up in the dialog's own content, so setContentView must come before
     * findViewById. Each button runs its handler and then dismisses the dialog.
     */
    private void showDialog() {
        final Dialog rateMeDialog = new Dialog(mActivity);

        rateMeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateMeDialog.setContentView(R.layout.rate_me);
        rateMeDialog.setCanceledOnTouchOutside(false);

        rateMeDialog.show();

        Button rateNowBtn = (Button) rateMeDialog.findViewById(R.id.ratenow);
        rateNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNow();
                rateMeDialog.dismiss();
            }
        });

        Button dontAskBtn = (Button) rateMeDialog.findViewById(R.id.dontask);
        dontAskBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNever();
                rateMeDialog.dismiss();
            }
        });

        Button laterBtn = (Button) rateMeDialog.findViewById(R.id.later);
        laterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLater();
                rateMeDialog.dismiss();
            }
        });
    }

    /**
     * Shows the dialog regardless of the never-show flag, and leaves the counters and the
     * last-prompt time unchanged.
     */
    public void forceShow() {
        showDialog();
    }

    public void run() {
        // Check to see if they don't want to be reminded.
        boolean dontshowagain = mPreferences.getBoolean(PREF.DONT_SHOW_AGAIN, false);
        if (dontshowagain) {
            return;
        }

        // Make sure Play Store is on the device.
        if (!isPlayStoreInstalled()) {
            Log.d(TAG, "No Play Store installed on device.");

            if (!mRunWithoutPlayStore) {
                return;
            }
        }

        // All updates go into one editor that is committed at the end, so the reads below still
        // see the values stored before this launch.
        SharedPreferences.Editor editor = mPreferences.edit();

        // Increment launch counter.
        int totalLaunchCount = mPreferences.getInt(PREF.TOTAL_LAUNCH_COUNT, 0) + 1;
        editor.putInt(PREF.TOTAL_LAUNCH_COUNT, totalLaunchCount);

        // Get date of absolute first launch.
        long timeOfAbsoluteFirstLaunch = mPreferences.getLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0);
        long now = System.currentTimeMillis();
        // Zero means no first launch was stored yet, so this launch becomes the reference point
        // for the day threshold.
        if (timeOfAbsoluteFirstLaunch == 0) {
            timeOfAbsoluteFirstLaunch = now;
            editor.putLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, timeOfAbsoluteFirstLaunch);
        }

        // Get date of last prompt.
        long timeOfLastPrompt = mPreferences.getLong(PREF.TIME_OF_LAST_PROMPT, 0);
        
        // Increment 'since the last prompt' counter.
        int launchesSinceLastPrompt = mPreferences.getInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0) + 1;
        editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, launchesSinceLastPrompt);

        // Evaluate launch and elapsed time values to decide if we should prompt the user.
        if (totalLaunchCount >= mMinLaunchesUntilInitialPrompt) {
            // The 1000L literal makes the product a long, converting days to milliseconds: with
            // the default of 1 day this is 86,400,000 ms.
            if (now - timeOfAbsoluteFirstLaunch >= (mMinDaysUntilInitialPrompt * 24 * 60 * 60 * 1000L)) {
            	// A zero last-prompt time means the user was never prompted, so the first prompt
            	// only needs the two initial thresholds. With the defaults, a later prompt needs
            	// 10 launches and 259,200,000 ms (3 days) since the previous one; 10 launches
            	// within 2 days shows nothing.
            	if (timeOfLastPrompt == 0 || (launchesSinceLastPrompt >= mMinLaunchesUntilNextPrompt && now - timeOfLastPrompt >= (mMinDaysUntilNextPrompt * 24 * 60 * 60 * 1000L))) {
                    // Stamping the time and zeroing the counter restart the interval for the next
                    // prompt, even if the user then picks Later.
                    editor.putLong(PREF.TIME_OF_LAST_PROMPT, now);
                    editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0);

                    showDialog();
                }
            }
        }

        // Reached on every path past the early returns, so the launch counts are saved whether or
        // not the dialog appears.
        editor.commit();
    }

    /**
     * Sets the flag checked first in run, which stops every future automatic prompt.
     */
    public void handleNever() {
        mPreferences.edit().putBoolean(PREF.DONT_SHOW_AGAIN, true).commit();
    }

    public void handleLater() {}

    /**
     * Sets the same flag, then opens this app's store page through a market: URI built from the
     * package name; if no app handles that URI, a toast is shown and the flag stays set.
     */
    public void handleNow() {
        mPreferences.edit().putBoolean(PREF.DONT_SHOW_AGAIN, true).commit();

        String url = "market://details?id=" + mActivity.getPackageName();
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (ActivityNotFoundException anfe) {
            Toast.makeText(mActivity, R.string.could_not_launch_play_store, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Detects the store by asking PackageManager for the com.android.vending package;
     * NameNotFoundException means it is not installed.
     */
    private Boolean isPlayStoreInstalled() {

        final PackageManager pm = mActivity.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getApplicationInfo("com.android.vending", 0);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        return app_installed;
    }
}
