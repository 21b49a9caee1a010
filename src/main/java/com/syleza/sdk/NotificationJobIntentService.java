package com.syleza.sdk;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.syleza.sdk.network.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background work of the SDK: "fdfqs" fetches the in-app campaigns and settings, "QG" shows the
 * push message in the "message" extra, and the int form of enqueueWork sends the logged data.
 */
public class NotificationJobIntentService extends JobIntentService {
    static final int JOB_ID = 281739;
    private static final String ACTION_FLUSH = "flush";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, NotificationJobIntentService.class, JOB_ID, work);
    }

    public static void enqueueWork(Context context, int jobId) {
        enqueueWork(context, NotificationJobIntentService.class, jobId,
                new Intent(context, NotificationJobIntentService.class).setAction(ACTION_FLUSH));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = String.valueOf(intent.getAction());
        try {
            switch (action) {
                case "fdfqs":
                    fetchInApps();
                    break;
                case "QG":
                    showNotification(new JSONObject(intent.getStringExtra("message")));
                    break;
                case ACTION_FLUSH:
                    QG.getInstance(this).flush();
                    break;
                default:
                    SdkUtils.log(LogLevel.DEBUG, "QG", "unknown work: %s", action);
            }
        } catch (JSONException | RuntimeException e) {
            SdkUtils.log(LogLevel.DEBUG, "QG", "Exception in work %s: %s", action, e);
        }
    }

    /**
     * Hands each campaign of the app to the in-app manager and saves the first-exit push (fep)
     * and the push booster's interval (hours) from the same answer.
     */
    private void fetchInApps() throws JSONException {
        String appId = AccountUtils.getAccountId(this);
        if (appId == null) {
            return;
        }
        ApiResponse response = SdkUtils.getFromServer(this, "/v1/inapp", appId);
        if (response.getStatusCode() != 200) {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "fetching inapp failed: %s", response.getStatusCode());
            return;
        }
        JSONObject answer = new JSONObject(response.getBody());
        if (answer.has("fep")) {
            SdkUtils.putString("fep", answer.get("fep").toString(), this);
        }
        if (answer.has("interval")) {
            SdkUtils.savePref("interval", answer.getLong("interval"), this);
        }
        JSONArray campaigns = answer.optJSONArray("campaigns");
        if (campaigns == null) {
            return;
        }
        InAppManager manager = InAppManager.getInstance((Application) getApplicationContext());
        for (int i = 0; i < campaigns.length(); i++) {
            manager.addCampaign(campaigns.getJSONObject(i));
        }
    }

    /**
     * Posts the message on the SDK's channel, records it as the last notification (and as the drip
     * push when it is one), and stores it while storage is enabled.
     */
    private void showNotification(JSONObject message) {
        long id = message.optLong("notificationId");
        Intent click = new Intent(this, NotificationClickActivity.class).putExtra("message", message.toString());
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) id, click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.sym_def_app_icon;
        Notification notification = new NotificationCompat.Builder(this, AIQP.CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(message.optString("title"))
                .setContentText(message.optString("message"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) id, notification);
        QG.getInstance(this).setNotificationAndTime("lastNotification", id);
        if (message.optBoolean("dripPush")) {
            SdkUtils.savePref("dp", id, this);
        }
        NotificationStore.add(this, message);
    }
}
