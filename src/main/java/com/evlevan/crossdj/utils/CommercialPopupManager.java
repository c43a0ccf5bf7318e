/*
 * Decides, from launch counts and times kept in SharedPreferences, when to show a popup dialog
 * advertising an in-app product the user does not own yet, with buy and close buttons. run() is
 * the counting entry point. It needs the Play Store (unless mRunWithoutPlayStore is set) and
 * CrossDJApplication.iabManager, updates the counters, and calls showDialog() once the thresholds
 * are met; forceShow() skips every check. showDialog() picks a random unowned InAppDesc and
 * decodes its popup image off the UI thread, and only then shows the dialog. handleNow() opens
 * this app's store page.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdjhero.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CommercialPopupManager {
	
	private static final String TAG = "CrossCommercialPopup";

	/**
	 * Thresholds for the first popup: at least 3 total launches and at least 1 day since the first
	 * recorded launch.
	 */
	private int mMinLaunchesUntilInitialPrompt = 3;
	private int mMinDaysUntilInitialPrompt = 1;

	/**
	 * Thresholds for later popups: 1 launch and 0 days, so each later run() that passes the
	 * first-popup check shows it again.
	 */
	private int mMinLaunchesUntilNextPrompt = 1;
	private int mMinDaysUntilNextPrompt = 0;

	private boolean mRunWithoutPlayStore = false;

	private Activity mActivity;
	private SharedPreferences mPreferences;

	public CommercialPopupManager(Activity hostActivity) {
		mActivity = hostActivity;
		mPreferences = mActivity.getSharedPreferences(PREF.NAME, 0);
	}

	/** For debug purposes, reset the data stored in shared preferences and log a message. */
	public void resetData() {
		SharedPreferences preferences = mActivity.getSharedPreferences(PREF.NAME, 0);
		preferences.edit().clear().commit();
		Log.d(TAG, "Cleared CommercialPopup shared preferences.");
	}

	/**
	 * Collects every product in InAppBillingManager.inAppInformation that the user does not own
	 * and returns one at random. It returns null when there are none; with a single candidate the
	 * index stays 0.
	 */
	private InAppDesc chooseInAppPopup() {
		List<InAppDesc> inAppPopup = new ArrayList<InAppDesc>();
		for (InAppDesc inAppDesc : InAppBillingManager.inAppInformation.values()) {
			if(!inAppDesc.isOwnedByUser())
				inAppPopup.add(inAppDesc);
		}

		if(inAppPopup.isEmpty()) {
			return null;
		}

		Random random = new Random();
		int randomPopupIndex = 0;
		if (inAppPopup.size()-1 > 0) {
			randomPopupIndex = random.nextInt(inAppPopup.size());
		}
		if(randomPopupIndex >= inAppPopup.size())
			randomPopupIndex = 0;
		return inAppPopup.get(randomPopupIndex);
	}

	private void showDialog() {
		final Dialog popupDialog = new Dialog(mActivity);
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popupDialog.setContentView(R.layout.commercial_popup);
		popupDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		popupDialog.setCanceledOnTouchOutside(false);

		final InAppDesc inApp = chooseInAppPopup();
		// With nothing to sell, the dialog is built but never shown.
		if(inApp == null) return;

		View closePopup = popupDialog.findViewById(R.id.closeCommercialPopupBtn);
		closePopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupDialog.dismiss();
			}
		});

		View buyInApp = popupDialog.findViewById(R.id.buyInAppBtn);
		buyInApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupDialog.dismiss();
				if (CrossDJApplication.iabManager != null) {
					CrossDJApplication.iabManager.buyInapp(inApp.getSku(), mActivity);
				}
			}
		});

		// Decodes the product's popup image resource off the UI thread, with the Resources fetched
		// on the UI thread in onPreExecute. A failed decode yields null, and then the dialog is
		// never shown.
		AsyncTask<Integer, Void, Bitmap> asyncPopupShower = new AsyncTask<Integer, Void, Bitmap>() {

			private Resources resources;

			@Override
			protected void onPreExecute() {
				resources = mActivity.getResources();
			}

			@Override
			protected Bitmap doInBackground(Integer... params) {
				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeResource(resources, params[0]);
				} catch (Exception e) {
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bmp) {
				if (bmp != null) {
					// The image becomes the layout's background, inset by paddingCommercialPopup,
					// and the layout's own padding is cleared. show() is reached only when this
					// view is found.
					View v = popupDialog.findViewById(R.id.commercialPopupLayout);
					if (v != null) {
						BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bmp);
						int inset = resources.getDimensionPixelSize(R.dimen.paddingCommercialPopup);
						InsetDrawable insetDrawable = new InsetDrawable(bitmapDrawable, inset);
						v.setBackground(insetDrawable);
						v.setPadding(0, 0, 0, 0);
						popupDialog.show();
					}
				}
			}
		};
		asyncPopupShower.execute(inApp.getInAppCommercialPopupId());
	}

	public void forceShow() {
		showDialog();
	}

	/**
	 * Each call counts as one launch. All edits go through one editor and are committed at the
	 * end, so the counters and the prompt time are saved together. Day thresholds are converted at
	 * 86,400,000 ms per day.
	 */
	public void run() {
		// Must have play store installed to use this feature
		if (!isPlayStoreInstalled()) {
			Log.d(TAG, "No Play Store installed on device.");
			if (!mRunWithoutPlayStore) {
				return;
			}
		}

		// Show popup only when the billing manager is available
		if (CrossDJApplication.iabManager != null) {

			SharedPreferences.Editor editor = mPreferences.edit();

			// Increment launch counter
			int totalLaunchCount = mPreferences.getInt(PREF.TOTAL_LAUNCH_COUNT, 0);
			totalLaunchCount++;
			editor.putInt(PREF.TOTAL_LAUNCH_COUNT, totalLaunchCount);

			// Get date of first launch
			long currentTimeMillis = System.currentTimeMillis();
			long timeOfAbsoluteFirstLaunch = mPreferences.getLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0);
			// A stored 0 means no first launch has been recorded yet, so this run's time becomes
			// it.
			if (timeOfAbsoluteFirstLaunch == 0) {
				timeOfAbsoluteFirstLaunch = currentTimeMillis;
				editor.putLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, timeOfAbsoluteFirstLaunch);
			}

			// Get date of last popup prompt
			long timeOfLastPrompt = mPreferences.getLong(PREF.TIME_OF_LAST_PROMPT, 0);

			// "Last prompt launch count" is the amount of launches since the last popup prompt
			int launchesSinceLastPrompt = mPreferences.getInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0);
			launchesSinceLastPrompt++;
			editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, launchesSinceLastPrompt);
			// Wait at least n days before showing popup for first time.
			if ((totalLaunchCount >= mMinLaunchesUntilInitialPrompt)
					&& (currentTimeMillis-timeOfAbsoluteFirstLaunch >= (long)mMinDaysUntilInitialPrompt*86400000L)) {

				// A last-prompt time of 0 means no popup has been shown yet. Both branches store
				// the prompt time and reset launchesSinceLastPrompt. Trace: launches within 24 h
				// of the first never qualify; the first run with three or more launches and at
				// least 24 h elapsed shows the popup, and each run after that shows it again.
				if (timeOfLastPrompt == 0) {
					// If popup hasn't been prompted yet, show it now
					timeOfLastPrompt = currentTimeMillis;
					launchesSinceLastPrompt = 0;
					editor.putLong(PREF.TIME_OF_LAST_PROMPT, timeOfLastPrompt);
					editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, launchesSinceLastPrompt);
					showDialog();
				} else if ((launchesSinceLastPrompt >= mMinLaunchesUntilNextPrompt)
						&& (currentTimeMillis-timeOfLastPrompt >= (long)mMinDaysUntilNextPrompt*86400000L)) {
					// Show popup every "n" launches after n days
					timeOfLastPrompt = currentTimeMillis;
					launchesSinceLastPrompt = 0;
					editor.putLong(PREF.TIME_OF_LAST_PROMPT, timeOfLastPrompt);
					editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, launchesSinceLastPrompt);
					showDialog();
				}
			}

			// Apply changes
			editor.commit();
		}
	}

	public void handleNow() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + mActivity.getPackageName()));
			mActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, R.string.could_not_launch_play_store, Toast.LENGTH_SHORT).show();
		}
	}

	public void handleLater() {
	}


	/**
	 * Checks for the Play Store by looking up the package com.android.vending;
	 * NameNotFoundException means it is not installed.
	 */
	private Boolean isPlayStoreInstalled() {
		PackageManager pm = mActivity.getPackageManager();
		Boolean isPlayStoreInstalled;
		try {
			pm.getApplicationInfo("com.android.vending", 0);
			isPlayStoreInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isPlayStoreInstalled = false;
		}
		return isPlayStoreInstalled;
	}

	/**
	 * Preference file name and keys for the counters kept by run(); resetData() clears that whole
	 * file.
	 */
	static class PREF {
		public static final String NAME = "cross_commercial_popup";
		public static final String TOTAL_LAUNCH_COUNT = "PREF_TOTAL_LAUNCH_COUNT";
		public static final String LAUNCHES_SINCE_LAST_PROMPT= "PREF_LAUNCHES_SINCE_LAST_PROMPT";
		public static final String TIME_OF_ABSOLUTE_FIRST_LAUNCH = "PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH";
		public static final String TIME_OF_LAST_PROMPT = "PREF_TIME_OF_LAST_PROMPT";
	}
}
