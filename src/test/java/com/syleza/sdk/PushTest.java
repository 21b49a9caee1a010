/*
 * Robolectric tests of push handling: a payload with source QG is queued on
 * NotificationJobIntentService and run, then the test checks the posted notification, the
 * stored-notification list, the click path through NotificationClickActivity, the first-exit push
 * and the push booster job. setUp starts the SDK on a reset harness before each test, and payload
 * builds the notification JSON the tests send.
 */
package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private QG qg;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        TestSdk.server();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        qg = TestSdk.start(app, "app-push");
    }

    static String payload(long id, String title) throws Exception {
        return new JSONObject().put("source", "QG").put("notificationId", id).put("title", title)
                .put("message", "Text of " + title).put("deepLink", "example://n" + id).toString();
    }

    /**
     * Enqueuing alone does not run the work; QueuedWorkShadow.run executes the queued QG work so
     * the assertions can follow at once.
     */
    private void push(String payload) {
        NotificationJobIntentService.enqueueWork(app, new Intent(app, NotificationJobIntentService.class)
                .setAction("QG").putExtra("message", payload));
        QueuedWorkShadow.run(app, "QG");
    }

    /**
     * Reads the id from a JSON object saved as a string preference, such as lastNotification.
     */
    private static long recordedId(String pref) throws Exception {
        return new JSONObject(SdkUtils.getString(RuntimeEnvironment.getApplication(), pref)).getLong("id");
    }

    @Test
    public void aPushIsPostedOnTheSdkChannelAndRecorded() throws Exception {
        // dripPush is set here, and the test then expects id 7 in the dp preference as well as in
        // lastNotification.
        push(new JSONObject(payload(7, "Sale")).put("dripPush", true).toString());
        Notification posted = shadowOf(notifications).getNotification(7);
        assertNotNull(posted);
        assertEquals(AIQP.CHANNEL_ID, posted.getChannelId());
        assertNotNull(notifications.getNotificationChannel(AIQP.CHANNEL_ID));
        assertEquals("Sale", shadowOf(posted).getContentTitle().toString());
        assertEquals("Text of Sale", shadowOf(posted).getContentText().toString());
        assertEquals(7, recordedId("lastNotification"));
        assertEquals(7, SdkUtils.getLongPref(app, "dp", 0));
        // isQGMessage accepts JSON whose source is QG and rejects another source and text that is
        // not JSON.
        assertTrue(QG.isQGMessage(payload(7, "Sale")));
        assertFalse(QG.isQGMessage("{\"source\":\"other\"}"));
        assertFalse(QG.isQGMessage("not json"));
    }

    @Test
    public void storedPushesAreCappedNewestKeptAndCanBeDeleted() throws Exception {
        // Storage is off by default, so this first push is not kept.
        push(payload(1, "Off"));
        assertEquals(0, qg.getStoredNotifications().length());
        qg.enablePushNotificationStorage();
        qg.setMaxNumStoredNotifications(2);
        push(payload(2, "B"));
        push(payload(3, "C"));
        // With a cap of 2, pushes 2, 3 and 4 leave 3 and 4, oldest first; deleting index 0 then
        // leaves 4 at the front.
        push(payload(4, "D"));
        JSONArray stored = qg.getStoredNotifications();
        assertEquals(2, stored.length());
        assertEquals(3, stored.getJSONObject(0).getLong("notificationId"));
        assertEquals(stored.toString(), qg.getStoredNotificationString());
        qg.deleteNotificationAtIndex(0);
        assertEquals(4, qg.getStoredNotifications().getJSONObject(0).getLong("notificationId"));
        qg.deleteStoredNotifications();
        assertEquals(0, qg.getStoredNotifications().length());
    }

    @Test
    public void aTapLogsTheClickAndOpensTheDeepLink() throws Exception {
        push(payload(9, "Tap"));
        // The saved intent behind the notification's content intent is what a tap delivers;
        // starting NotificationClickActivity with it must finish that activity and open the deep
        // link.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(9).contentIntent).getSavedIntent();
        Activity clicked = Robolectric.buildActivity(NotificationClickActivity.class, tap).create().get();
        assertTrue(clicked.isFinishing());
        assertEquals("example://n9", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(9, recordedId("lastClickNotification"));
        // An event logged after the click carries lastClkdNotId 9, and the click itself is saved
        // as notification_clicked.
        qg.logEvent("after_click");
        JSONArray events = TestSdk.savedEvents(app);
        assertEquals(9, TestSdk.event(events, "notification_clicked").getJSONObject("parameters").getLong("notificationId"));
        assertEquals(9, TestSdk.event(events, "after_click").getLong("lastClkdNotId"));
    }

    @Test
    public void theFirstExitShowsTheSavedFirstExitPushOnce() throws Exception {
        // A saved fep payload is posted when an activity stops for the first time; the second stop
        // posts nothing, so it appears once.
        SdkUtils.putString("fep", payload(21, "Come back"), app);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        QueuedWorkShadow.run(app, "QG");
        assertEquals("Come back", shadowOf(shadowOf(notifications).getNotification(21)).getContentTitle().toString());
        notifications.cancelAll();
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        QueuedWorkShadow.run(app, "QG");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void thePushBoosterIsScheduledOnceWithAnIntervalAndItsJobReachesTheServer() throws Exception {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        qg.enablePushBooster();
        // With no interval preference, enablePushBooster schedules nothing under the job id the
        // test looks up.
        assertNull("no interval, no job", scheduler.getPendingJob(73635609));
        SdkUtils.savePref("interval", 6L, app);
        qg.enablePushBooster();
        JobInfo job = scheduler.getPendingJob(73635609);
        // An interval of 6 becomes 6 * 3600000 ms, a periodic job every 6 hours; a repeated call
        // keeps the same JobInfo.
        assertEquals(6 * 3600000L, job.getIntervalMillis());
        qg.enablePushBooster();
        assertSame("not scheduled again", job, scheduler.getPendingJob(73635609));

        // The job is started directly with null parameters; the POST it sends must name
        // qg_push_booster.
        Robolectric.buildService(JobSchedulerService.class).create().get().onStartJob(null);
        assertTrue(TestSdk.await("api.syleza.example", "POST").body.contains("qg_push_booster"));
    }
}
