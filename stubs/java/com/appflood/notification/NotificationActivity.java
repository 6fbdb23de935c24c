/*
 * Stand-in for AppFlood's activity that a promotion notification opens: it sends the user to the
 * promoted app's download address and closes; the promotion then no longer counts as showing.
 */
package com.appflood.notification;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String downloadUrl = getIntent().getStringExtra(NotificationController.downloadUrlExtra);
        if (downloadUrl != null && downloadUrl.length() > 0) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
        }
        NotificationController.getInstance().setShowing(false);
        finish();
    }
}
