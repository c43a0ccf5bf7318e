/*
 * Follows a push message from broadcast to shown page: an ordered broadcast with the receive
 * action reaches the app, which starts a service; the test runs GcmIntentService on that intent
 * itself, reads the notification posted under NOTIFICATION_ID, and builds the activity its content
 * intent opens. The message and webviewURL extras must survive each of these hops to appear as the
 * page's text and loaded URL.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

    @Test
    public void aPushedPageEndsInANotificationThatOpensIt() {
        Context context = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
                .putExtra("message", "New sample packs").putExtra("webviewURL", "file:///android_asset/news.html");
        context.sendOrderedBroadcast(push, null);
        // The broadcast is delivered on the main looper, so it must be idled before a started
        // service is recorded.
        shadowOf(Looper.getMainLooper()).idle();

        Intent work = shadowOf((Application) context).getNextStartedService();
        // Robolectric does not run a started service by itself; handleIntent does the service's
        // work here on the test thread.
        Robolectric.buildIntentService(GcmIntentService.class, work).create().handleIntent();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent[] opened = shadowOf(shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID).contentIntent).getSavedIntents();
        // The last of the saved intents is the activity that opens on top; earlier ones would sit
        // below it.
        Intent page = opened[opened.length - 1];
        assertEquals(NotificationWebview.class.getName(), page.getComponent().getClassName());

        NotificationWebview webview = Robolectric.buildActivity(NotificationWebview.class, page).setup().get();
        // The content view's first child is the page's layout, with the message text first and the
        // web view second.
        ViewGroup layout = (ViewGroup) ((ViewGroup) webview.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("New sample packs", ((TextView) layout.getChildAt(0)).getText().toString());
        assertEquals("file:///android_asset/news.html", shadowOf((WebView) layout.getChildAt(1)).getLastLoadedUrl());
    }
}
