package com.evlevan.crossdj;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Opened from a push notification: shows its "message" and loads its "webviewURL", both read from
 * the "notificationBundle" extra that GcmIntentService attaches.
 */
public class NotificationWebview extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle notification = getIntent().getBundleExtra("notificationBundle");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView messageView = new TextView(this);
        WebView webView = new WebView(this);
        layout.addView(messageView);
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        messageView.setText(notification.getString("message"));
        webView.loadUrl(notification.getString("webviewURL"));
    }
}
