package com.evlevan.crossdj;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evlevan.crossdjhero.R;

/**
 * This {@code IntentService} does the actual handling of the GCM message. {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for this service while the
 * service does its work. When the service is finished, it calls {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	protected static void registerAtGCM(final Context context) {
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		Bundle extras = intent.getExtras();
		// Only regular GCM messages are handled; other message types are ignored.
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			Log.i("GcmIntentService", "Received: " + extras.toString());
			handleNotification(extras);
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private PendingIntent launchNewCrossDJTask(String activityName, final Bundle data) throws ClassNotFoundException {
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
		Intent intent = new Intent(getApplicationContext(), Class.forName(activityName));

		intent.putExtra("notificationBundle", data);
		// Adds the Intent together with its parent back stack
		stackBuilder.addNextIntentWithParentStack(intent);

		// Gets a PendingIntent containing the entire back stack
		return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent launchActivityOnCurrentCrossDJTask(Context currentContext, String activityName, final Bundle data) throws ClassNotFoundException {
		Intent intent = new Intent(currentContext, Class.forName(activityName));

		intent.putExtra("notificationBundle", data);
		return PendingIntent.getActivity(currentContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

	}

	private void displayNotificationMessage(final String msg, String activityName, final Bundle data) {
		CrossDJApplication currentApp = (CrossDJApplication) getApplication();
		String appName = getString(R.string.app_name);

		PendingIntent resultPendingIntent = null;

		try {
			if (CrossDJApplication.mainActivity != null) {
				resultPendingIntent = launchActivityOnCurrentCrossDJTask(CrossDJApplication.mainActivity, activityName, data);
			} else
				resultPendingIntent = launchNewCrossDJTask(activityName, data);
		} catch (ClassNotFoundException e) {
			Log.e("GcmIntentService", "Cannot load activity class: " + activityName, e);
		}

		if (resultPendingIntent != null) {

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(currentApp).setSmallIcon(R.drawable.crossdroid_logo_no_color).setContentTitle(appName).setContentText(msg).setTicker(msg).setContentIntent(resultPendingIntent).setAutoCancel(true).setDefaults(0); // Cancel the notification when clicked

			final Notification mNotification = mBuilder.build();

			NotificationManager mNotificationManager = (NotificationManager) currentApp.getSystemService(Context.NOTIFICATION_SERVICE);

			// Displays notification
			mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		}
	}

	private void handleNotification(Bundle mBundle) {
		if (mBundle.containsKey("webviewURL")) {
			String customMessage = mBundle.getString("message");

			displayNotificationMessage(customMessage, "com.evlevan.crossdj.NotificationWebview", mBundle);
		} else if (mBundle.containsKey("pageToShow")) {
			String pageToShow = mBundle.getString("pageToShow");
			String customMessage = mBundle.getString("message");
			displayNotificationMessage(customMessage, pageToShow, mBundle);

		}
	}
}
