/*
 * Static helpers shared across the app: API-level checks, a lazily cached default cover image,
 * per-deck colour tables keyed by PLAYER_A, PLAYER_B and BOTH, a connectivity check, and a
 * feedback e-mail builder. It also covers mapping engine loading errors to strings, picking unused
 * file names, an image pick or capture dialog, and expand and collapse height animations.
 * LoadAudioAsyncTask loads a track or sample through the audio engine held by CrossDJApplication.
 * It moves from the calling thread, to the audio loader looper, to the main looper, and subclasses
 * override its empty hooks to react.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Toast;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.SongsSynchronizer;
import com.evlevan.crossdjhero.R;

import java.io.File;
import java.util.Locale;

public final class CrossUtils {

	/**
	 * Loaded on the first getDefaultCover call from that call's context and then reused for the
	 * rest of the process.
	 */
	private static Drawable defaultCover = null;

	/**
	 * SDK_INT thresholds 19, 11, 12, 16 and 21 match the platform's KitKat, Honeycomb, Honeycomb
	 * MR1, Jelly Bean and Lollipop API levels.
	 */
	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= 19;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= 11;
	}

	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= 12;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= 16;
	}

	public static boolean hasLollipop() {
		return Build.VERSION.SDK_INT >= 21;
	}

	public static Drawable getDefaultCover(Context context) {
		if (defaultCover == null)
			defaultCover = context.getResources().getDrawable(R.drawable.artwork_default);
		return defaultCover;
	}

	/**
	 * Builds a plain-text body made of the caller's message, blank lines, then device, locale,
	 * storage and audio engine details, and opens a chooser for an ACTION_SEND intent. If no app
	 * can handle it, a toast is shown instead of throwing.
	 */
	public static void sendEmail(Context context, String startupMessage) {
		String appName = context.getResources().getString(R.string.app_name);
		String appVersion;
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// An unknown package name leaves the version blank in the report rather than aborting
			// the e-mail.
			appVersion = "";
		}

		String newline = System.getProperty("line.separator");

		Locale locale = Locale.getDefault();

		StringBuilder emailBody = new StringBuilder(startupMessage + newline);
		emailBody.append(newline);
		emailBody.append(newline);
		emailBody.append(newline);

		emailBody.append("-----------" + newline);
		emailBody.append("System information :" + newline);
		emailBody.append(appName + " : " + appVersion + newline);
		emailBody.append("Tracks : " + SongsSynchronizer.numberOfTracks + newline);
		emailBody.append("Locale : " + locale.getDisplayName() + newline);
		emailBody.append("Country : " + locale.getISO3Country() + " (" + locale.getCountry() + ")" + newline);
		emailBody.append("Language : " + locale.getISO3Language() + " (" + locale.getLanguage() + ")" + newline);
		emailBody.append("API Level : " + Build.VERSION.SDK_INT + newline);
		emailBody.append("Model : " + Build.MODEL + newline);
		emailBody.append("Brand : " + Build.BRAND + newline);
		emailBody.append("Manufacturer : " + Build.MANUFACTURER + newline);
		emailBody.append("Product : " + Build.PRODUCT + newline);
		emailBody.append("Device : " + Build.DEVICE + newline);
		emailBody.append("Cpu abi : " + Build.CPU_ABI + " , " + Build.CPU_ABI2 + newline);
		emailBody.append("Serial : " + Build.SERIAL + newline);
		emailBody.append("RAM : " + MemoryUtils.GetRAMSizeString(context) + newline);
		emailBody.append("External ROM : " + MemoryUtils.getAvailableExternalMemorySizeString() + "/" + MemoryUtils.getTotalExternalMemorySizeString() + newline);
		emailBody.append("Internal ROM : " + MemoryUtils.getAvailableInternalMemorySizeString() + "/" + MemoryUtils.getTotalInternalMemorySizeString() + newline);
		emailBody.append("Cache Memory Used : " + CrossDJApplication.cross.getTotalMemoryUsedForCaching() + newline);
		// The engine info array is read by position: index 0 is the sampling rate, 1 the buffer
		// size, and 2 the Neon value, as labelled below.
		int[] infos = CrossDJApplication.cross.getInfo();
		emailBody.append("Neon : " + infos[2] + newline);
		emailBody.append("SamplingRate : " + infos[0] + "   BufferSize : " + infos[1] + newline);

		Intent sendIntent = new Intent(Intent.ACTION_SEND);

		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[Android] Cross DJ feedback");
		sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody.toString());

		try {
			context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.send_mail)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, R.string.there_are_no_email_clients_installed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deck identifiers used by every colour lookup here; BOTH is 10 so it cannot collide with a
	 * deck index.
	 */
	public static final int PLAYER_A = 0;
	public static final int PLAYER_B = 1;
	public static final int BOTH = 10;

	public final static int CROSS_GREEN = 0xFFA4C739;
	public final static int CROSS_WHITE = 0xffe5e5e5;
	public final static int CROSS_LIGHT_GRAY = 0xff999999;
	public final static int CROSS_DARK_GRAY = 0xff808080;

	/**
	 * Any index other than PLAYER_A or PLAYER_B, BOTH included, gets opaque white.
	 */
	public static int getPlayerColor(int deckIndex) {
		switch (deckIndex) {
			case PLAYER_A:
				return 0xFFFE8E48;
			case PLAYER_B:
				return 0xFF29A8E7;
		}
		return 0xFFFFFFFF;
	}

	/**
	 * True when either the Wi-Fi or the mobile network is connected; a null NetworkInfo, as on a
	 * device without that network type, counts as not connected.
	 */
	public static boolean doWeHaveInternet(Context context) {
		ConnectivityManager con_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = con_manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo m3G = con_manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		return ((mWifi != null) && (mWifi.isConnected())) || ((m3G != null) && (m3G.isConnected()));
	}

	/**
	 * Same deck hues as getPlayerColor, as HTML hex strings; other indices get the short form
	 * "#FFF".
	 */
	public static String getHtmlPlayerColor(int deckIndex) {
		switch (deckIndex) {
			case PLAYER_A:
				return "#FE8E48";
			case PLAYER_B:
				return "#29A8E7";
		}
		return "#FFF";
	}

	/**
	 * Same RGB as getPlayerColor with a lower alpha byte; unknown indices return 0, which is fully
	 * transparent.
	 */
	public static int getPlayerColorHalo(int deckIndex) {
		switch (deckIndex) {
			case CrossUtils.PLAYER_A:
				return 0xAAFE8E48;
			case CrossUtils.PLAYER_B:
				return 0xAA29A8E7;
			default:
				return 0;
		}
	}

	/**
	 * Unlike getPlayerColor, this and the following tables have a BOTH entry and return 0
	 * (transparent) for any other unknown index.
	 */
	public static int getStartButtonColorSelected(int deckIndex) {
		switch (deckIndex) {
			case PLAYER_A:
				return 0xFFFFA258;
			case PLAYER_B:
				return 0xFF3BA8E0;
			case BOTH:
				return CROSS_WHITE;
			default:
				return 0;
		}
	}

	public static int getEndButtonColorSelected(int deckIndex) {
		switch (deckIndex) {
			case PLAYER_A:
				return 0xFFFFE98C;
			case PLAYER_B:
				return 0xFF86F4FF;
			case BOTH:
				return CROSS_WHITE;
			default:
				return 0;
		}
	}

	public static int getStartButtonColor(int deckIndex) {
		switch (deckIndex) {
			case PLAYER_A:
				return 0xFFF0D678;
			case PLAYER_B:
				return 0xFFF07B6C;
			case BOTH:
				return 0xFF4C4E52;
			default:
				return 0;
		}
	}

	public static int getEndButtonColor(int deckIndex) {
		switch (deckIndex) {
			case PLAYER_A:
				return 0xFFF0C830;
			case PLAYER_B:
				return 0xFFFF4B33;
			case BOTH:
				return 0xFF4A4D53;
			default:
				return 0;
		}
	}

	public static int getPadColorOff(int deckIndex) {
		switch (deckIndex) {
			case PLAYER_A:
				return 0xFF7D5138;
			case PLAYER_B:
				return 0xFF266078;
			case BOTH:
				return 0xFF25282D;
			default:
				return 0;
		}
	}

	public static int getPadBrightGradientColor(int deckIndex) {
		switch (deckIndex) {
			case PLAYER_A:
				return 0xFFFFE98C;
			case PLAYER_B:
				return 0xFF86F4FF;
			case BOTH:
				return 0xFF6A6D73;
			default:
				return 0;
		}
	}

	public static int getPadDarkGradientColor(int deckIndex) {
		switch (deckIndex) {
			case PLAYER_A:
				return 0xFFFFA258;
			case PLAYER_B:
				return 0xFF3BA8E0;
			case BOTH:
				return 0xFF6A6D73;
			default:
				return 0;
		}
	}

	/**
	 * Six opaque locator colours for indices 0 to 5; any other index, negative ones included,
	 * falls back to black.
	 */
	public static int getLocatorColor(int index) {
		int color;
		switch (index) {
			case 0:
				color = Color.argb(255, 0, 204, 204);
				break;
			case 1:
				color = Color.argb(255, 153, 255, 0);
				break;
			case 2:
				color = Color.argb(255, 204, 0, 153);
				break;
			case 3:
				color = Color.argb(255, 0, 0, 204);
				break;
			case 4:
				color = Color.argb(255, 0, 102, 0);
				break;
			case 5:
				color = Color.argb(255, 153, 102, 255);
				break;
			default:
				color = Color.BLACK;
		}

		return color;
	}

	public static int getBorderColor(int deckIndex) {
		switch (deckIndex) {
			case PLAYER_A:
				return 0xFFFCBF74;
			case PLAYER_B:
				return 0xFF66BFFF;
			case BOTH:
				return 0xFF6A6D73;
			default:
				return 0;
		}
	}

	/**
	 * Cases with no branch here, such as remoteTrackTooLong, accessForbiddenFile, unspecifiedError
	 * and numLoadingErrors, all get the unspecified-error string.
	 */
	public static String getLoadingError(LoadAudioAsyncTask.LoadingError loadingError, Context context) {
		String toShow;
		switch (loadingError) {
			case noError:
				toShow = context.getString(R.string.no_error);
				break;
			case fileTooBig:
				toShow = context.getString(R.string.file_too_big_to_be_loaded_into_memory);
				break;
			case notEnoughMemorySpace:
				toShow = context.getString(R.string.there_s_not_enough_space_in_your_internal_storage_try_to_do_some_clean_up);
				break;
			case unknownFormat:
				toShow = context.getString(R.string.the_format_is_unknown);
				break;
			case invalidFile:
				toShow = context.getString(R.string.the_file_is_invalid);
				break;
			case missingFile:
				toShow = context.getString(R.string.file_not_found);
				break;
			case noAudioCallback:
				toShow = context.getString(R.string.check_your_audio_settings);
				break;
			default:
				toShow = context.getString(R.string.unspecified_error);
				break;
		}
		return toShow;
	}

	public static class LoadAudioAsyncTask {

		/**
		 * Constants are read by ordinal in doInBackground, so their order must match the numeric
		 * codes returned by getLoadingErrorCode.
		 */
		public enum LoadingError {
			noError,
			fileTooBig,
			remoteTrackTooLong,
			notEnoughMemorySpace,
			unknownFormat,
			invalidFile,
			accessForbiddenFile,
			unspecifiedError,
			missingFile,
			noAudioCallback,
			numLoadingErrors
		}

		Context mApplicationContext;
		String audioPath, trackUniqueId;
		/**
		 * Set on the loader thread only when loading fails, and read by subclasses after
		 * onPostExecute has been posted to the main thread.
		 */
		protected String errorTitle, errorMessage;
		public String getErrorMessageId(){
			return errorMessage;
		}
		public String getErrorTitleId(){
			return errorTitle;
		}
		double totalSongDuration;
		int deckIdx;
		boolean isSample;

		public void doSomeStuffBeforeLoadingTrack()
		{

		}

		public void doSomeStuffAfterLoadingTrack(boolean success)
		{

		}

		/**
		 * onPreExecute runs on the calling thread first. Then, on the audio loader looper, the
		 * before hook, doInBackground and the after hook run in that order. Finally onPostExecute
		 * is posted to the main looper with the same result, so UI work in it is on the main
		 * thread.
		 */
		public void launch()
		{
			onPreExecute();
			Handler mHandler = new Handler(CrossDJApplication.audioLoaderLooper.getLooper());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					doSomeStuffBeforeLoadingTrack();
					final boolean result = doInBackground();
					doSomeStuffAfterLoadingTrack(result);
					Handler mHandler2 = new Handler(Looper.getMainLooper());
					mHandler2.post(new Runnable() {
						@Override
						public void run() {
							onPostExecute(result);
						}
					});
				}
			});
		}

		public LoadAudioAsyncTask(Context context, String audioPath, String trackUniqueId, int deckIdx, double totalSongDuration) {
			this.audioPath = audioPath;
			this.trackUniqueId = trackUniqueId;
			this.deckIdx = deckIdx;
			this.mApplicationContext = context.getApplicationContext();
			this.totalSongDuration = totalSongDuration;
			isSample = false;
		}

		/**
		 * Sample constructor: deckIdx is replaced by the engine's sample slot index for the deck
		 * and pad. No context is kept, and the sample branch of doInBackground does not use one.
		 */
		public LoadAudioAsyncTask(String path, int deckIdx, int samplerPadIndex) {
			this.deckIdx = CrossDJApplication.cross.getSampleIndex(deckIdx, samplerPadIndex);
			this.isSample = true;
			this.audioPath = path;
		}


		/**
		 * For samples this clears the sample slot, because deckIdx holds the sample index there.
		 */
		protected void onPreExecute() {
			// clear the deck's track before loading
			CrossDJApplication.cross.setPlayerTrack(deckIdx, "", "", 0, 0);
		}

		/**
		 * Samples go straight to the engine with no caching settings. Remote tracks use caching
		 * mode 2 with a preload limit from the SSD caching allowance. Local tracks ask MemoryUtils
		 * for a mode, and a negative mode ends the load early with an unsupported-format error.
		 */
		protected Boolean doInBackground() {
			boolean result = true;
			if (isSample) {
				result = CrossDJApplication.cross.setPlayerTrack(deckIdx, audioPath, "", 0, 0);
			} else {
				int cachingMode = 2;
				long maxSizePreloaded = 0;
				if (isRemoteTrack(audioPath)) {
					maxSizePreloaded = MemoryUtils.maxSizeAllowedForAudioCachingOnSSD(mApplicationContext);
				} else {
					cachingMode = MemoryUtils.getCachingMode(mApplicationContext, audioPath, totalSongDuration);
					if (cachingMode < 0) {
						errorTitle = mApplicationContext.getString(R.string.invalid_track);
						errorMessage = mApplicationContext.getString(R.string.the_format_is_not_supported_on_android);
						return false;
					}
				}

				result = CrossDJApplication.cross.setPlayerTrack(deckIdx, audioPath, trackUniqueId, cachingMode, maxSizePreloaded);
				if (!result) {
					errorTitle = mApplicationContext.getString(R.string.track_error);
					// The engine's error code is used as an index into LoadingError.values(), so
					// it must lie between 0 and the number of constants minus one, or an
					// ArrayIndexOutOfBoundsException is thrown.
					int loadingError = CrossDJApplication.cross.getLoadingErrorCode(deckIdx);
					errorMessage = getLoadingError(LoadingError.values()[loadingError], mApplicationContext);
				}
			}

			return result;
		}

		/**
		 * Only failed track loads reach doGUIOnWrongResult; sample failures are ignored here. A
		 * null result counts as a failure.
		 */
		protected void onPostExecute(Boolean bLoadingOk) {
			if ((bLoadingOk == null || !bLoadingOk) && !isSample) {
				doGUIOnWrongResult();
			}
		}

		protected void doGUIOnWrongResult(){

		}
	}

	/**
	 * Case-sensitive prefix test for http, https and remote-track schemes; null returns false.
	 */
	public static boolean isRemoteTrack(String trackPath) {
		return trackPath != null && (trackPath.startsWith("https://") || trackPath.startsWith("remote-track://") || trackPath.startsWith("http://"));
	}

	/**
	 * Returns only the file name, not its path. If baseFilename plus extension does not exist, it
	 * is returned unchanged, even when it ends in "(n)". Otherwise a trailing "(digits)" is
	 * stripped and "(1)", "(2)"… are tried. Example: if "mix(2).wav" exists, the base becomes
	 * "mix", and "mix(1).wav" is tried next. Returns null when the counter reaches a positive
	 * maxTentative.
	 */
	public static String generateNonExistentFilename(File targetFolder, String baseFilename, String targetExtension, int maxTentative) {
		int currentLookupIndice = 1;
		String testedName;

		File nonExistingFilename = new File(targetFolder, baseFilename + (targetExtension != null ? targetExtension : ""));

		/* duplicate filename prevention : if the desired baseFilename matches the format "baseName(NUMBER)"
		   then we remove the (INDICE) part before putting new (INDICE) */
		int idxIndice = baseFilename.lastIndexOf(")"); // search last ")" char occurrence in baseFilename
		if (idxIndice == baseFilename.length() - 1) {  // baseFilename ends with a ")" char
			idxIndice = baseFilename.lastIndexOf("("); // search last "(" char
			// idxIndice > 0 means the "(" is not the first character, so a name like "(5)" is
			// never stripped to an empty base.
			if (idxIndice > 0 && idxIndice + 1 < baseFilename.lastIndexOf(")")) { // if found and followed by at least one char
				String indice = baseFilename.substring(idxIndice + 1, baseFilename.lastIndexOf(")")); // extract all chars between "(" and ")"
				if (indice.matches("\\d*")) { 														  // if these chars are digits
					baseFilename = baseFilename.substring(0, idxIndice); 							  // then delete the indice in the baseFilename
				}
			}
		}

		while (nonExistingFilename.exists()) {
			testedName = baseFilename + "(" + currentLookupIndice + ")" + (targetExtension != null ? targetExtension : ""); //increment indice to solve duplicate name
			currentLookupIndice++;
			nonExistingFilename = new File(targetFolder, testedName);
			// The counter is checked right after a name is built and before that name is tested.
			// With maxTentative 3, only "name(1)" is tested for existence before null is returned;
			// 0 or below means no limit.
			if (maxTentative > 0 && currentLookupIndice >= maxTentative) { //escape condition if we have too many duplicates
				return null;
			}
		}
		testedName = nonExistingFilename.getName();
		return testedName;
	}

	/**
	 * The returned URI points to "mix_cover_<fileNumber>.png" in the public Pictures folder. It is
	 * returned as soon as the dialog is shown, before the user chooses anything, so the caller
	 * must keep it to read the camera result.
	 */
	public static Uri launchImagePickIntent(final Activity mActivity, long fileNumber, final Fragment mFragment) {
		// image picking from gallery Intent
		final Intent imageCropIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "mix_cover_" + fileNumber + ".png");
		Uri currentMixCoverUri = Uri.fromFile(imageFile);

		imageCropIntent.setType("image/*");
		imageCropIntent.putExtra("crop", "true");
		imageCropIntent.putExtra("return-data", true);
		imageCropIntent.putExtra("output", currentMixCoverUri);

		final Intent imagePickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		final int IMAGE_PICK_REQUEST_ID = 1;

		final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final int CAMERA_PICK_REQUEST_ID = 3;

		// The camera app writes the captured image to the file behind this URI rather than
		// returning it only in the result intent.
		cameraIntent.putExtra("output", currentMixCoverUri);

		AlertDialog.Builder builderSingle = new AlertDialog.Builder(mActivity);
		builderSingle.setTitle(R.string.select_the_action);

		// Item 0 starts the gallery pick with request code 1, and item 1 starts the camera with
		// request code 3. Any other item does nothing.
		builderSingle.setItems(R.array.imageChooserActions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent action;
				int requestId;

				switch (which) {
					case 0:
						action = imagePickIntent;
						requestId = IMAGE_PICK_REQUEST_ID;
						break;
					case 1:
						action = cameraIntent;
						requestId = CAMERA_PICK_REQUEST_ID;
						break;
					default:
						return;
				}

				// Starting from the fragment, when one is given, sends the result to that
				// fragment's onActivityResult instead of the activity's.
				if (mFragment != null) {
					mFragment.startActivityForResult(action, requestId);
				} else {
					mActivity.startActivityForResult(action, requestId);
				}

			}
		});
		builderSingle.show();

		return currentMixCoverUri;
	}

	/**
	 * Measures the view at its parent's current width with unbounded height to find its natural
	 * height, then animates from 0 up to it. The parent must be a View that has already been laid
	 * out, or the width used is 0.
	 */
	public static void expand(final View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targtetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// At the last frame the height becomes WRAP_CONTENT instead of the measured
				// pixels, so later content changes can still resize the view.
				v.getLayoutParams().height = interpolatedTime == 1
						? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (targtetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Expansion speed of 1dp/ms
		a.setDuration((int) (targtetHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	/**
	 * Shrinks from the current measured height to 0 and sets the view to GONE on the last frame.
	 * The height stays at the last value set before that frame, so expand remeasures instead of
	 * reusing it.
	 */
	public static void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Collapse speed of 1dp/ms
		a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

}
