/*
 * Handles a tap on a notification without showing any screen: it records the click, opens the deep
 * link or else the app's launch activity, then finishes.
 */
package com.syleza.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened by a tap on a QG notification: logs the click, records it for attribution, and opens the
 * message's deep link or else the app.
 */
public class NotificationClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing extra or unreadable JSON lands in the catch, so nothing is logged, but the
            // activity still finishes.
            JSONObject message = new JSONObject(getIntent().getStringExtra("message"));
            long id = message.optLong("notificationId");
            QG qg = QG.getInstance(this);
            qg.setNotificationAndTime("lastClickNotification", id);
            qg.logEvent("notification_clicked", new JSONObject().put("notificationId", id));
            String deepLink = message.optString("deepLink");
            // An empty deepLink opens the launch intent, which is null for an app without one;
            // NEW_TASK is added in both cases.
            Intent open = deepLink.isEmpty()
                    ? getPackageManager().getLaunchIntentForPackage(getPackageName())
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
            if (open != null) {
                startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (JSONException | RuntimeException e) {
            SdkUtils.log(LogLevel.DEBUG, "QG", "Exception in handling the notification click: %s", e);
        }
        finish();
    }
}
