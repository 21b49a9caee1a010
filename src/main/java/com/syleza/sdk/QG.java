/*
 * Collects analytics events, profile attributes and user details into in-memory JSON caches held
 * by one shared instance, and a scheduled task merges them into a pending data point that it posts
 * to the SDK base URL. The first post comes 5 seconds after construction and repeats every 15
 * seconds. Initialization saves the app and sender ids to preferences, creates the instance, sets
 * default attribution windows, and logs launch events on a background thread. Each event is
 * validated and tagged with recent notification ids before it joins the cache, and 100 cached
 * events trigger an early batch. onStop writes the caches to preferences and the constructor reads
 * them back; a response with status 200 to 499 clears both the pending data point and the stored
 * copies.
 */
package com.syleza.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.syleza.sdk.network.ApiRequest;
import com.syleza.sdk.network.ApiResponse;
import com.syleza.sdk.setup.ContextInitializer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * interacts with the QG sdk
 */
public class QG {
    /**
     * Single shared instance, created either by baseInitializeSdk or by getInstance.
     * sendJsonToServer also reads packageName through it.
     */
    private static QG qg = null;
    /**
     * Set only by initializeSdk or initializeInApp, so it stays null after initializeSdkForRN
     * alone. Every use checks it for null first.
     */
    private static InAppManager inApp;
    private static final String LOG_TAG = "QG";
    /**
     * Combined with the main event name to name sub-events when no multi-event name is given, e.g.
     * "purchase" becomes "qg_cvt_purchase".
     */
    private static final String DEFAULT_CONVERTED_EVENT_PREFIX = "qg_cvt_";
    /**
     * Loaded from SdkUtils.getUserId in initialize(String, String). It is written into every data
     * point and every recommendation URL; while null, String.valueOf turns it into the text "null"
     * in the URLs.
     */
    private static Long userId;
    /**
     * Incremented on each error response. It is persisted under "errors" and reset to 0 by
     * deleteDataPointAndPreferences.
     */
    private long errCount = 0L;
    /**
     * Set true by RequestSendTask before a post starts and false again in the response listener.
     * batchedDataLogger skips any run while it is true, so a new batch is not built during a post.
     */
    private static boolean requestInFlight;
    /**
     * Weak, so every method that needs a context returns early once the context has been
     * collected.
     */
    private final WeakReference<Context> contextReference;
    private final String packageName;
    /**
     * The three caches hold data logged since the last merge; createDataPoint and
     * createOrMergeDataPoint move them into dataPoint.
     */
    private JSONObject cachedProfile;
    private JSONArray cachedEvents;
    private JSONObject cachedUserDetails;
    /**
     * Payload waiting to be posted; an empty object means nothing is pending.
     */
    private JSONObject dataPoint;
    static String appId;
    static String senderId;
    static boolean trackLocn = true;
    /**
     * Cleared whenever a "notification_clicked" event is logged.
     */
    static boolean showDripPush;

    /**
     * The caches start empty and are then overwritten by cacheBatchedDataFromPrefs, so data saved
     * by onStop in an earlier process is carried over.
     */
    private QG(Context context) {
        contextReference = new WeakReference<>(context);
        packageName = context.getPackageName();
        cachedEvents = new JSONArray();
        cachedProfile = new JSONObject();
        cachedUserDetails = new JSONObject();
        requestInFlight = false;
        dataPoint = new JSONObject();
        trackLocn = true;
        ContextInitializer.initialize(context);
        cacheBatchedDataFromPrefs(context);

        // scheduledFuture is static in SdkUtils, so the repeating logger is scheduled once per
        // process, bound to this instance's batchedDataLogger.
        if (SdkUtils.scheduledFuture == null) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Inside QG : scheduledFuture is null");
            // First run after 5 seconds, then every 15 seconds on the SdkUtils scheduler thread.
            SdkUtils.scheduledFuture = SdkUtils.getScheduler().scheduleAtFixedRate(batchedDataLogger, 5, 15, TimeUnit.SECONDS);
        }
    }

    /**
     * base method used to track fcmID, UserID, initialize the listener to check for errors during the
     * initialization of sdk
     */
    private static void baseInitializeSdk(final Context context, String appId, String senderId) {
        // Notification storage is switched off on every initialization;
        // enablePushNotificationStorage must be called afterwards to turn it back on.
        SdkUtils.savePref("pushNotificationStorageEnabled", false, context);
        // Replaces the process-wide default handler for uncaught exceptions with one built from
        // the context and app id.
        Thread.setDefaultUncaughtExceptionHandler(new RollbarExceptionHandler(context, appId));
        try {
            // Starting the work service may throw; the exception is only logged so initialization
            // continues.
            Intent mServiceIntent = new Intent(context, NotificationJobIntentService.class);
            mServiceIntent.setAction("fdfqs");
            NotificationJobIntentService.enqueueWork(context, mServiceIntent);
        } catch (Exception exception) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Exception in starting intent for fetching inapp : %s", exception);
        }
        try {
            AIQP.initialize(context.getApplicationContext());
        } catch (Exception exception) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Exception in initializing sdk : %s", exception);
        }
        // A second initialization reuses the existing instance; only the ids, windows and launch
        // logging below run again.
        if (qg == null) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Inside initializeSdk : qg object is null creating new object");
            qg = new QG(context);
        } else {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Inside initializeSdk : qg object is not null");
        }
        // The ids must reach preferences before qg.initialize, which reads them back from there;
        // with the order reversed, a first launch would find empty values and log the developer
        // error instead.
        QG.appId = appId;
        QG.senderId = senderId;
        SdkUtils.savePref("appId", appId, context);
        SdkUtils.savePref("senderId", senderId, context);
        // These defaults, 3600 for views and 86400 for clicks, overwrite any window set before
        // initialization on every call.
        qg.setAttributionWindow(3600);
        qg.setClickAttributionWindow(86400);
        // Passing false skips the once-per-86400 check, so user details are fetched on every
        // initialization.
        qg.initialize(false);
        // onStart runs off the main thread after a one-second pause, logging app_launched and, on
        // a first launch, first_app_launched.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    Thread.sleep(1000);
                    qg.onStart(false);
                } catch (InterruptedException e) {
                    Log.e(getClass().getSimpleName(), "", e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AiqInbox.loadInboxes(context);
    }

    public static void fetchInboxMessages(Context context, AiqInbox.FetchCallback callback) {
        AiqInbox.fetchInboxMessages(context, callback);
    }

    /**
     * Reads the last clicked notification against the click window, which defaults to 86400.
     */
    private Long getClickedNotificationId() {
        return getNotificationId("lastClickNotification", "clickAttributionWindow", 86400);
    }

    /**
     * gets the AIQInbox objects whose status matches the given flags
     *
     * @return an array of the matching AIQInbox objects
     */
    public static AiqInbox[] getInboxes(boolean unread, boolean read, boolean deleted) {
        // The flags are ORed: unread=true with the others false returns only UNREAD inboxes, and
        // all three false returns an empty array. Order follows the iteration of AiqInbox.inboxes.
        List<AiqInbox> selectedInbox = new ArrayList<>();
        for (AiqInbox inbox : AiqInbox.inboxes.values()) {
            if (unread && inbox.status == AiqInbox.Status.UNREAD
                    || read && inbox.status == AiqInbox.Status.READ
                    || deleted && inbox.status == AiqInbox.Status.DELETED) {
                selectedInbox.add(inbox);
            }
        }
        AiqInbox[] inboxList = new AiqInbox[selectedInbox.size()];
        selectedInbox.toArray(inboxList);
        return inboxList;
    }

    /**
     * it gets the instance of {@link QG} by taking applicationContext as input parameter,
     * creating and initializing it if needed.
     *
     * @param context application context
     * @return the {@link QG} instance
     */
    static QG getInstance(Context context, boolean fetchUserDetails) {
        // The application context is what the weak reference holds. initialize runs only when the
        // instance is first created, so fetchUserDetails has no effect on later calls.
        Context applicationContext = context.getApplicationContext();
        if (qg == null) {
            qg = new QG(applicationContext);
            qg.initialize(fetchUserDetails);
        }
        return qg;
    }

    /**
     * The preference holds JSON {"id","time"} as written by setNotificationAndTime. The id is
     * returned only while its age is below the window: with window 3600 and time 1000, a current
     * time of 4000 gives 3000 and returns the id, while 5000 gives 4000 and returns null. With no
     * context it returns 0; with no stored notification or unreadable JSON it returns null.
     */
    private Long getNotificationId(String notificationName, String attributionStringName, long defaultAttribution) {
        Context context = contextReference.get();
        if (context == null)
            return 0L;
        String notificationString = SdkUtils.getPrefs(context).getString(notificationName, "");
        if ("".equals(notificationString))
            return null;
        try {
            long attribution = SdkUtils.getPrefs(context).getLong(attributionStringName, defaultAttribution);
            JSONObject jsonObject = new JSONObject(notificationString);
            // A missing "time" counts as 0, so the notification's age is the whole current time
            // value.
            long notifTime = jsonObject.optLong("time", 0);
            if (SdkUtils.getCurrentTime() - notifTime < attribution)
                return jsonObject.optLong("id");
            else
                return null;
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "JSONException in getting the notification id from preferences");
        }
        return null;
    }

    /**
     * Copies the saved ids into the static fields and userId, then fetches user details from the
     * server unless throttled.
     */
    private void initialize(boolean fetchUserDetails) {
        Context context = contextReference.get();
        if (context == null)
            return;
        String savedAppId = SdkUtils.getPrefs(context).getString("appId", "");
        String savedSenderId = SdkUtils.getPrefs(context).getString("senderId", "");
        // Both ids must be non-empty; otherwise it logs a developer error and skips the user
        // details fetch.
        if (!"".equals(savedSenderId) && !"".equals(savedAppId)) {
            initialize(savedAppId, savedSenderId);
        } else {
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR",
                    "Please call initializeSdk function in onCreate() method");
            return;
        }
        // Only the throttled path checks the last fetch time: with fetchUserDetails true, a fetch
        // within the last 86400 returns early.
        if (fetchUserDetails) {
            //call userDetails API only if last request was made before 86400 seconds ago
            long lastUserDetailsCallTime = SdkUtils.getPrefs(context).getLong("lastGetUserDetailsTime", 0);
            if (SdkUtils.getCurrentTime() - lastUserDetailsCallTime < 86400)
                return;
        }
        SdkUtils.fetchUserDetails(context);
        // The fetch time is recorded right after the call to SdkUtils.fetchUserDetails, which
        // restarts the 86400 window.
        SdkUtils.savePref("lastGetUserDetailsTime", SdkUtils.getCurrentTime(), context);
    }

    /**
     * Creates the in-app manager once; later calls keep the first manager.
     */
    public static void initializeInApp(Application application) {
        if (inApp == null)
            inApp = InAppManager.getInstance(application);
    }

    /**
     * initializes the QG sdk.
     *
     * @param appId    app id
     * @param senderId sender id
     */
    public static void initializeSdk(Application application, final String appId, final String senderId) {
        // The in-app manager is created before the shared initialization so that events logged
        // during startup reach handleCampaign.
        if (inApp == null)
            inApp = InAppManager.getInstance(application);
        baseInitializeSdk(application.getApplicationContext(), appId, senderId);
    }

    /**
     * USE IT: only when you are using react native sdk.
     */
    public static void initializeSdkForRN(final Context context, final String appId, final String senderId) {
        // Same as initializeSdk but without creating the in-app manager.
        baseInitializeSdk(context, appId, senderId);
    }

    /**
     * Checks only top-level values and stops at the first one SdkUtils.isValidParamValue rejects.
     */
    private static boolean isJsonValidated(JSONObject jsonObj) throws JSONException{
        Iterator<String> iter = jsonObj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = jsonObj.get(key);
            if (!SdkUtils.isValidParamValue(value)) {
                SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR",
                        "Parameter values must be instance of String, Number or Boolean");
                return false;
            }
        }
        return true;
    }

    /**
     * whether notification is of QG or not by checking {@code source: "QG"} key
     * in data of notification
     *
     * @param data payload of notification as a JSON string
     * @return if it is {@code true} it was sent by QG. {@code false} it was not sent by QG server.
     */
    public static boolean isQGMessage(String data) {
        // True only when "source" equals "QG", ignoring case. Malformed JSON or a missing key
        // gives false, because optString returns an empty string.
        try {
            JSONObject json = new JSONObject(data);
            if (json.optString("source").equalsIgnoreCase("QG"))
                return true;
        } catch (JSONException ignored) {
        }
        return false;
    }

    /**
     * Rejects null, any name containing a dot, and names over 64 characters; exactly 64 characters
     * passes, and so does an empty name.
     */
    private boolean isValidEventName(String eventName) {
        if (eventName == null)
            return false;
        if (eventName.contains(".")) {
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR",
                    "eventName should not contain \".\" ");
            return false;
        } else if (eventName.length() > 64) {
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR",
                    "eventName should be maximum of 64 characters");
            return false;
        }
        return true;
    }

    /**
     * Parses the string into the event data; on unparsable JSON the error is logged and the event
     * is dropped.
     */
    private void logEvent4Unity(@NonNull String eventName, String data) {
        try {
            JSONObject dataObject = new JSONObject(data);
            logEvent(eventName, dataObject);
        } catch (JSONException e) {
            Log.e(QG.class.getSimpleName(), "", e);
        }
    }

    /**
     * Builds one event record and appends it to cachedEvents. attribution decides whether
     * notification ids are attached.
     */
    private void logEventImpl(@NonNull String eventName, JSONObject data, Double vts, String currency, boolean attribution) {
        Context context = contextReference.get();
        if (context == null)
            return;
        try {
            JSONObject jsonObject;

            // Parameters are checked before the name, so an event with both faults logs only the
            // parameter error.
            if (data != null && !isJsonValidated(data))
                return;

            if (!isValidEventName(eventName))
                return;

            if ("notification_clicked".equalsIgnoreCase(eventName)) {
                showDripPush = false;
            }
            jsonObject = new JSONObject();
            jsonObject.put("eventName", eventName);
            jsonObject.put("vts", vts);
            // Only a code of exactly three characters is kept: "USD" is added and "US" is dropped.
            if (currency != null && currency.length() == 3) {
                jsonObject.put("vtsCurr", currency);
            }
            // With Android's org.json, putting a null value removes the key, so a null vts or null
            // data leaves "vts" or "parameters" out of the record.
            jsonObject.put("parameters", data);
            // The view notification id uses the 3600 default window. dripPush is added only when
            // that id equals the stored "dp" preference and attribution is true.
            Long notificationId = getNotificationId();
            if (notificationId != null && SdkUtils.getLongPref(context, "dp", 0) == notificationId)
                if (attribution) {
                    jsonObject.put("dripPush", true);
                }
            if (notificationId != null && attribution)
                jsonObject.put("notificationId", notificationId);
            // The click id uses its own window, so an event can carry a view id, a click id, both
            // or neither.
            Long clickNotificationId = getClickedNotificationId();
            if (clickNotificationId != null && attribution)
                jsonObject.put("lastClkdNotId", clickNotificationId);
            // The in-app manager receives the raw parameters before the record is queued.
            if (inApp != null) {
                inApp.handleCampaign(eventName, data);
            }
            // Adds the "qgts" timestamp and queues the record, possibly flushing first when the
            // cache is full.
            logEvent(jsonObject);
            SdkUtils.log(LogLevel.DEBUG, "EVENTS", jsonObject.toString());
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR",
                    "Error in sending events %s", e);
        }
    }

    public static void logFcmId(Context context) {
        SdkUtils.registerFcmId(context);
    }

    /**
     * Logs launch events through the shared instance; called on a background thread by
     * baseInitializeSdk.
     */
    private void onStart(boolean fetchUserDetails) {
        Context context = contextReference.get();
        if (context == null)
            return;
        QG qg = QG.getInstance(context);
        qg.logEvent("app_launched");
        SdkUtils.registerFcmId(context);
        long firstLaunchTime = SdkUtils.getLongPref(context, "firstLaunchTime", 0);
        // A zero stored time marks the first launch. The time is saved before first_app_launched
        // is logged, so the next launch does not log it again.
        if (firstLaunchTime == 0) {
            SdkUtils.savePref("firstLaunchTime", System.currentTimeMillis(), context);
            qg.logEvent("first_app_launched");
        }
    }

    /**
     * Posts one ApiRequest off the main thread and hands the response to the request's listener on
     * the main thread.
     */
    private static class RequestSendTask extends AsyncTask<ApiRequest, Void, ApiResponse> {
        @Override
        protected ApiResponse doInBackground(ApiRequest... apiRequests) {
            return apiRequests[0].send();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the calling thread before the background work, so the in-flight
            // flag is already true when the logger next checks it.
            requestInFlight = true;
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            super.onPostExecute(apiResponse);
            final ApiRequest.ResponseListener listener = apiResponse.getRequest().getListener();
            if (listener != null) {
                listener.onResponse(apiResponse);
            }
        }
    }

    /**
     * Posts the data point with JSON headers, an app secret derived from appId, and the package
     * name.
     */
    private void sendJsonToServer(JSONObject data) {
        final Context context = contextReference.get();
        if (context == null)
            return;
        ApiRequest request = ApiRequest.create(SdkUtils.getBaseUrl(), data)
                .setHeader("Content-Type", "application/json")
                .setHeader("appSecret", SdkUtils.getAppSecret(QG.appId))
                .setHeader("algorithm", "SHA256")
                .setHeader("Package-Name", QG.qg.packageName)
                .setResponseListener(new ApiRequest.ResponseListener() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        int statusCode = response.getStatusCode();
                        // Error responses raise errCount, which writeBatchedDataToPrefs persists.
                        if (response.isError())
                            errCount++;
                        // A status from 200 to 499 drops the data point and its stored copies. Any
                        // other status keeps dataPoint, so the next logger run merges new data
                        // into it and posts it again.
                        if (statusCode > 199 && statusCode < 500) {
                            dataPoint = new JSONObject();
                            deleteDataPointAndPreferences(context);
                        }
                        // Reset on every response, so the next scheduled run can post again.
                        requestInFlight = false;
                    }
                });
        new RequestSendTask().executeOnExecutor(SdkUtils.getExecutor(), request);
    }

    /**
     * The gcmId check only logs; the value still goes on to the loggable check below. For an
     * accepted value, the latest one for a key replaces any earlier one.
     */
    private <E> void set(String key, E value) {
        if ("gcmId".equals(key))
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR", "Keys cannot be %s", "gcmId");
        if (SdkUtils.isLoggableValue(value)) {
            logProfile(key, value);
        }
    }

    /**
     * Each setCustomKey4Unity overload boxes its primitive and routes it through set, so all share
     * the same checks.
     */
    private void setCustomKey4Unity(String key, long value) {
        set(key, value);
    }

    private void setCustomKey4Unity(String key, boolean value) {
        set(key, value);
    }

    private void setCustomKey4Unity(String key, String value) {
        set(key, value);
    }

    /**
     * sets the current activity used to display InApp Campaigns.
     */
    public static void setInAppCurrActivity(Activity activity) {
        // Replays activity callbacks into the in-app manager for the given activity; it does
        // nothing before initializeSdk or initializeInApp.
        if (inApp != null) {
            inApp.replayActivityCallbacks(activity);
        }
    }

    private void setCustomKey4Unity(String key, float value) {
        set(key, value);
    }

    /**
     * Schedules a periodic job driven by the "interval" preference, measured in hours; 0 or no
     * value disables it.
     */
    private void startJobSchedulerIfNeeded() {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        long interval = SdkUtils.getLongPref(context, "interval", 0);
        if (interval == 0) {
            return;
        }
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Build.VERSION.SDK_INT: %s", Build.VERSION.SDK_INT);
        // JobScheduler needs API level 21, so older devices return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Number of scheduled jobs: %s", jobScheduler.getAllPendingJobs().size());
        // A pending job with the fixed id means an earlier call already scheduled it, so repeat
        // calls add no second job.
        for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == 73635609) {
                //already scheduled no need to continue further.
                return;
            }
        }
        ComponentName serviceName = new ComponentName(context, JobSchedulerService.class);
        JobInfo.Builder builder = new JobInfo.Builder(73635609, serviceName);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // Hours to milliseconds: an interval of 6 gives 6 × 3,600,000 = 21,600,000 ms.
        builder.setPeriodic(interval * 60 * 60 * 1000);
        jobScheduler.schedule(builder.build());
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "scheduled the job to send an event to the server");
    }

    public static void updateInboxRecordLimit(int limit) {
        // Writes the static limit on AiqInbox directly.
        AiqInbox.recordLimit = limit;
    }

    private void setCustomKey4Unity(String key, int value) {
        set(key, value);
    }

    /**
     * Synchronized with the cache writers, so a snapshot is not taken while an event is being
     * appended. The keys match those read by cacheBatchedDataFromPrefs.
     */
    private synchronized void writeBatchedDataToPrefs(Context context) {
        SdkUtils.savePref("profileAsString", cachedProfile.toString(), context);
        SdkUtils.savePref("eventsAsString", cachedEvents.toString(), context);
        SdkUtils.savePref("userDetailsAsString", cachedUserDetails.toString(), context);
        SdkUtils.savePref("errors", errCount, context);
    }

    /**
     * Absent preferences fall back to "{}" and "[]". When parsing fails partway, the fields parsed
     * so far are already replaced and the rest keep their values: a corrupt events string leaves
     * the restored profile in place and the events empty.
     */
    private synchronized void cacheBatchedDataFromPrefs(Context context) {
        String jsonObject = SdkUtils.getStringPref(context, "profileAsString", "{}");
        String jsonArray = SdkUtils.getStringPref(context, "eventsAsString", "[]");
        String userDetailsAsString = SdkUtils.getStringPref(context, "userDetailsAsString", "{}");
        errCount = SdkUtils.getLongPref(context, "errors", 0);
        try {
            cachedProfile = new JSONObject(jsonObject);
            cachedEvents = new JSONArray(jsonArray);
            cachedUserDetails = new JSONObject(userDetailsAsString);
        } catch (JSONException exception) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "JSONException in caching data from preferences");
        }
    }

    /**
     * New instances are assigned rather than the old ones emptied, because the old objects are now
     * referenced from dataPoint and must keep their contents.
     */
    private void clearCachedData() {
        cachedEvents = new JSONArray();
        cachedUserDetails = new JSONObject();
        cachedProfile = new JSONObject();
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "cached data cleared");
    }

    /**
     * Empty caches give an empty object, which the logger treats as nothing to send.
     */
    private JSONObject createDataPoint() {
        JSONObject jsonObject = new JSONObject();
        if (cachedProfile.length() == 0 && cachedUserDetails.length() == 0 && cachedEvents.length() == 0)
            return jsonObject;
        try {
            jsonObject.put("userId", userId);
            jsonObject.put("device", "android");
            jsonObject.put("profiles", cachedProfile);
            jsonObject.put("user_details", cachedUserDetails);
            jsonObject.put("events", cachedEvents);
            // The caches are cleared only after all keys are put, so a JSONException leaves them
            // in place for the next run.
            clearCachedData();
        } catch (JSONException ex) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "JSONException in logging data point");
        }
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "length of json object : %s", jsonObject.length());
        return jsonObject;
    }

    /**
     * Folds newly cached data into the pending data point, or builds a new one when none is
     * pending.
     */
    private synchronized void createOrMergeDataPoint() {
        if (dataPoint.length() == 0) {
            dataPoint = createDataPoint();
            return;
        } else {
            JSONObject jsonObject = new JSONObject();
            // With a pending data point and empty caches there is nothing to merge, so dataPoint
            // stays as it is.
            if (cachedProfile.length() == 0 &&
                    cachedUserDetails.length() == 0 && cachedEvents.length() == 0)
                return;
            try {
                // The arrays and objects read back are the ones inside dataPoint, so the merge
                // extends them in place.
                JSONObject userDetails = dataPoint.optJSONObject("user_details");
                JSONArray eventsArray = dataPoint.optJSONArray("events");
                JSONObject profile = dataPoint.optJSONObject("profiles");
                userDetails = (userDetails == null) ? new JSONObject() : userDetails;
                eventsArray = (eventsArray == null) ? new JSONArray() : eventsArray;
                profile = (profile == null) ? new JSONObject() : profile;
                int i;

                // Events are appended after the pending ones, which keeps their logging order.
                for (i = 0; i < cachedEvents.length(); i++) {
                    eventsArray.put(cachedEvents.opt(i));
                }
                // Profile keys overwrite pending ones: a pending {"city":"A"} merged with a cached
                // {"city":"B","email":"x"} gives {"city":"B","email":"x"}. User details merge the
                // same way.
                Iterator<String> iter = cachedProfile.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Object value = cachedProfile.opt(key);
                    profile.put(key, value);
                }
                Iterator<String> iterUser = cachedUserDetails.keys();
                while (iterUser.hasNext()) {
                    String key = iterUser.next();
                    Object value = cachedUserDetails.opt(key);
                    userDetails.put(key, value);
                }
                jsonObject.put("userId", userId);
                jsonObject.put("device", "android");
                jsonObject.put("profiles", profile);
                jsonObject.put("user_details", userDetails);
                jsonObject.put("events", eventsArray);
            } catch (JSONException ex) {
                SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "JSONException in merging data point");
            }

            // The caches are cleared only when the merged object was built, so their data are not
            // lost.
            if (jsonObject.length() != 0) {
                dataPoint = jsonObject;
                clearCachedData();
            }
        }
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "length of data point after merging : %s",
                dataPoint.length());
    }

    /**
     * Resets the stored copies and the error count. Data cached in memory after the last merge are
     * untouched and stay queued for the next batch.
     */
    private void deleteDataPointAndPreferences(Context context) {
        dataPoint = new JSONObject();
        SdkUtils.savePref("profileAsString", "{}", context);
        SdkUtils.savePref("eventsAsString", "[]", context);
        SdkUtils.savePref("userDetailsAsString", "{}", context);
        SdkUtils.savePref("errors", 0L, context);
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "dataPoint and shared preferences cleared");
    }

    /**
     * Body of each scheduled run and of flush. It merges the caches into dataPoint and posts it.
     */
    final Runnable batchedDataLogger = new Runnable() {
        @Override
        public synchronized void run() {
            Context context = contextReference.get();
            if (context == null) {
                return;
            }
            // Nothing is sent until an account id is known or while a post is in flight; the
            // caches keep growing meanwhile.
            if (AccountUtils.getAccountId(context) == null || requestInFlight) {
                SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "inside the batched data logger : requestInFlight" +
                        " : " + requestInFlight);
                return;
            }
            createOrMergeDataPoint();
            if (dataPoint.length() != 0)
                sendJsonToServer(dataPoint);
        }
    };

    /**
     * Exposes a JavascriptBridge to the page under the name "aiqMobileSdk".
     */
    public void addJavaScriptInterface(WebView webView) {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        JavascriptBridge javascriptBridge = new JavascriptBridge(context);
        webView.addJavascriptInterface(javascriptBridge, "aiqMobileSdk");
    }


    /**
     * Removes one entry from NotificationStore by its index.
     */
    public void deleteNotificationAtIndex(int index) {
        Context context = contextReference.get();
        if (context == null)
            return;
        NotificationStore.removeAt(context, index);
    }

    public void deleteStoredNotifications() {
        Context context = contextReference.get();
        if (context == null)
            return;
        NotificationStore.clear(context);
    }

    /**
     * An empty tracker id is also what getTrackerId returns when none was set.
     */
    public void disableGATracking() {
        Context context = contextReference.get();
        if (context == null)
            return;
        SdkUtils.savePref("CONSTANTS_GA_TRACKER_ID", "", context);
    }

    /**
     * Reads the last received notification against the view window, which defaults to 3600.
     */
    private Long getNotificationId() {
        return getNotificationId("lastNotification", "attributionWindow", 3600);
    }

    public void disableLocationTracking() {
        // Only clears the static flag; the constructor sets it back to true.
        trackLocn = false;
    }

    public void enableGATrackingWithGAID(String gaid) {
        Context context = contextReference.get();
        if (context == null)
            return;
        SdkUtils.savePref("CONSTANTS_GA_TRACKER_ID", gaid, context);
    }

    /**
     * Schedules the periodic job only when an interval preference exists.
     */
    public void enablePushBooster() {
        startJobSchedulerIfNeeded();
    }

    /**
     * Must come after initialization, because baseInitializeSdk turns storage off on each call.
     */
    public void enablePushNotificationStorage() {
        Context context = contextReference.get();
        if (context == null)
            return;
        SdkUtils.savePref("pushNotificationStorageEnabled", true, context);
    }

    public void flush() {
        // Runs the logger synchronously on the calling thread; the post itself still happens on
        // the SdkUtils executor.
        batchedDataLogger.run();
    }

    /**
     * fetch a list of recommended items for the user of this device
     *
     * @param completion interface to get the list of items
     */
    @Deprecated
    public void getRecommendationForModelUserToProduct(Completion completion) {
        // All three filters null leaves the filter query parameter out.
        getRecommendationForModelUserToProductWithFilter(null, null, null, completion);
    }

    /**
     * fetch a filtered list of recommended items for the user of this device and the
     * filter in the method parameter
     * <p>
     * filter is parsed in dynamic categories in the following order {category, subCategory,
     * subSubCategory}
     * <p>
     * example:
     * if all the three parameters are there
     * filter would look like this category > subCategory > subSubCategory
     * <p>
     * if only category is there
     * filter would look like this category
     * <p>
     * if category and subSubCategory are there, than filter would look like
     * category > subSubCategory
     *
     * @param category      filter based on dynamic category
     * @param subCategory   filter based on dynamic subCategory
     * @param subSubCategory filter based on dynamic subSubCategory
     * @param completion    interface to get the list of items
     */
    @Deprecated
    public void getRecommendationForModelUserToProductWithFilter(String category, String subCategory, String subSubCategory, Completion completion) {
        // Recommendations are keyed by appId, and the user is identified by the uid parameter
        // built from userId.
        String baseUrl = "https://dync.recommend.example" + "/w/aq_" + appId + "/r";
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon().appendQueryParameter("client", "AIQUA")
                .appendQueryParameter("xst", "app_notification")
                .appendQueryParameter("skey", "DEV")
                .appendQueryParameter("crid", "aiqua_notification")
                .appendQueryParameter("cid", appId)
                .appendQueryParameter("uid", String.valueOf(userId));
        // Present parts are joined with " > " and missing ones skipped: ("Shoes", null, "Running")
        // gives "Shoes > Running", (null, "Men", "Running") gives "Men > Running", and only
        // subSubCategory gives "Running".
        String catString = null;
        if (category != null && !category.isEmpty()) {
            catString = category;
            if (subCategory != null && !subCategory.isEmpty()) {
                catString += " > " + subCategory;
            }
            if (subSubCategory != null && !subSubCategory.isEmpty()) {
                catString += " > " + subSubCategory;
            }
        } else if (subCategory != null && !subCategory.isEmpty()) {
            catString = subCategory;
            if (subSubCategory != null && !subSubCategory.isEmpty()) {
                catString += " > " + subSubCategory;
            }
        } else if (subSubCategory != null && !subSubCategory.isEmpty()) {
            catString = subSubCategory;
        }
        // The filter is sent as {"rules":[{"key":"category","op":"eq","val":catString}]}.
        if (catString != null) {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject inObject = new JSONObject();
            try {
                inObject.put("key", "category");
                inObject.put("op", "eq");
                inObject.put("val", catString);
                jsonArray.put(inObject);
                jsonObject.put("rules", jsonArray);
            } catch (JSONException e) {
                Log.e("QG: getRecommFilter", "", e);
            }
            uriBuilder.appendQueryParameter("filter", jsonObject.toString());
        }
        String fetchURL = uriBuilder.toString();
        // This task reads the "value" array of the response; execute uses the default AsyncTask
        // executor.
        RecommendationFetchTask task = new RecommendationFetchTask(completion);
        task.execute(fetchURL);
    }

    /**
     * fetch a list of recommended items for the user of this device and the
     * filter indicated by the scenarioId
     *
     * @param scenarioId  id of the recommendation scenario
     * @param queryParams other query fields
     * @param completion  interface to get the list of items
     */
    public void getRecommendationWithScenarioId(@NonNull String scenarioId, JSONObject queryParams, Completion completion) {
        // A null or empty id calls completion right away on the calling thread with an empty
        // array.
        if (scenarioId == null || scenarioId.isEmpty()) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "invalid scenarioId");
            completion.onComplete(new JSONArray());
            return;
        }

        String baseUrl = String.format("%s/appid/%s/rec/2/sce/%s", "https://scenario.recommend.example", appId, scenarioId);

        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("uid", String.valueOf(userId));

        // Each value is added with toString, e.g. {"limit":5} adds limit=5. A key that fails is
        // logged and skipped, and the remaining keys are still added.
        if (queryParams != null) {
            Iterator<String> itr = queryParams.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                try {
                    Object value = queryParams.get(key);
                    uriBuilder.appendQueryParameter(key, value.toString());
                } catch (JSONException ex) {
                    SdkUtils.log(LogLevel.DEVELOPER_ERRORS, LOG_TAG, "Unable to parse QueryParameters:", ex);
                } catch (Exception ex) {
                    SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Error fetching recommendation:", ex);
                }
            }
        }

        String fetchURL = uriBuilder.toString();
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Recommendation URL: " + fetchURL);
        // Passing true makes the task read the "items" array of the response.
        RecommendationFetchTask task = new RecommendationFetchTask(completion, true);
        task.execute(fetchURL);
    }

    /**
     * Returns an empty string without a context.
     */
    public String getStoredNotificationString() {
        Context context = contextReference.get();
        if (context == null)
            return "";
        return NotificationStore.getAsString(context);
    }
    
    /**
     * Returns null without a context.
     */
    public JSONArray getStoredNotifications() {
        Context context = contextReference.get();
        if (context == null)
            return null;
        return NotificationStore.getAll(context);
    }

    public String getTrackerId() {
        Context context = contextReference.get();
        if (context == null)
            return "";
        return SdkUtils.getStringPref(context, "CONSTANTS_GA_TRACKER_ID", "");
    }

    /**
     * Adds the activity to the in-app manager's hidden list; it does nothing before the manager
     * exists.
     */
    public void hideInApp(Activity activity) {
        if (inApp != null) {
            inApp.addHiddenActivity(activity);
        }
    }

    /**
     * True when every element is a JSON object with no nested object or array; an empty array
     * passes.
     */
    boolean isArrayOfFlatJSONObjects(@NonNull JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                Object object = array.get(i);
                if (!(object instanceof JSONObject)) {
                    return false;
                }
                JSONObject jsonObject = (JSONObject) object;
                if (!isFlatJSONObject(jsonObject)) {
                    return false;
                }
            }
            return true;
        } catch (JSONException e) {
            Log.e(QG.class.getSimpleName(), "", e);
            return false;
        }
    }

    /**
     * False as soon as any top-level value is a JSONObject or JSONArray.
     */
    boolean isFlatJSONObject(@NonNull JSONObject jsonObject) {
        try {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                Object value = jsonObject.get(iterator.next());
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    return false;
                }
            }
            return true;
        } catch (JSONException e) {
            Log.e(QG.class.getSimpleName(), "", e);
            return false;
        }
    }

    /**
     * True only when there is at least one top-level array of flat objects and no top-level
     * object. For example, {"total":10,"items":[{"sku":"a"}]} passes, {"total":10} fails for lack
     * of an array, and {"meta":{}} fails.
     */
    boolean isValidEventInfo(@NonNull JSONObject jsonObject) {
        boolean hasArray = false;
        try {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                Object item = jsonObject.get(iterator.next());
                if (item instanceof JSONArray) {
                    if (!isArrayOfFlatJSONObjects((JSONArray) item)) {
                        return false;
                    }
                    hasArray = true;
                }
                if (item instanceof JSONObject) {
                    return false;
                }
            }
        } catch (JSONException e) {
            Log.e(QG.class.getSimpleName(), "", e);
            return false;
        }
        return hasArray;
    }

    /**
     * logs the event using eventName
     *
     * @param eventName name of event by which it will be logged. It should not contain special character.
     */
    public void logEvent(@NonNull String eventName) {
        logEvent(eventName, null, null, null);
    }

    void logException(JSONObject jsonObject) {
        // Logged as an ordinary attributed event named "qg_exception".
        logEvent("qg_exception", jsonObject, null, null);
    }

    /**
     * Each object in each array becomes its own event under one name. A JSONException stops the
     * remaining events, and the order across arrays follows the HashSet.
     */
    void logMultiEvents(@NonNull String eventName, Set<JSONArray> multiEvents, boolean attribution) {
        try {
            for (JSONArray arrayEvents : multiEvents) {
                for (int i = 0; i < arrayEvents.length(); i++) {
                    logEventImpl(eventName, arrayEvents.getJSONObject(i), null, null, attribution);
                }
            }
        } catch (JSONException e) {
            Log.e(QG.class.getSimpleName(), "", e);
        }
    }

    /**
     * Synchronized with writeBatchedDataToPrefs and the cache merges; a key already present is
     * overwritten.
     */
    synchronized <E> void logProfile(String key, E value) {
        try {
            cachedProfile.put(key, value);
        } catch (JSONException exception) {
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR", "JSONException in logging profile");
        }
    }

    /**
     * Copies each top-level key into the cache, overwriting earlier values for the same key.
     */
    synchronized void logUserDetails(JSONObject jsonObject) {
        try {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                cachedUserDetails.put(key, jsonObject.get(key));
            }
        } catch (JSONException exception) {
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR", "JSONException in logging userDetails");
        }
    }

    public void onStart() {
    }

    /**
     * stores the unflushed data points to the preferences.
     */
    public void onStop() {
        // Persists the caches so that the constructor of a later process can restore them.
        Context context = contextReference.get();
        if (context == null)
            return;
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "onstop");
        writeBatchedDataToPrefs(context);
    }

    /**
     * baseInitializeSdk resets this to 3600, so a custom window only lasts when set after
     * initialization.
     */
    public void setAttributionWindow(long attrWindow) {
        Context context = contextReference.get();
        if (context == null)
            return;
        SdkUtils.savePref("attributionWindow", attrWindow, context);
    }

    public void setCity(String city) {
        set("city", city);
    }

    /**
     * baseInitializeSdk resets this to 86400, so a custom window only lasts when set after
     * initialization.
     */
    public void setClickAttributionWindow(long attrWindow) {
        Context context = contextReference.get();
        if (context == null)
            return;
        SdkUtils.savePref("clickAttributionWindow", attrWindow, context);
    }

    /**
     * @param key   name of key with which value is to associated
     * @param value value of the corresponding key
     * @param <E>   type of the value
     */
    public <E> void setCustomUserParameter(String key, E value) {
        set(key, value);
    }

    public void setDayOfBirth(int dayOfBirth) {
        set("day_of_birth", dayOfBirth);
    }

    public void setEmail(String email) {
        set("email", email);
    }

    public void setFirstName(String name) {
        set("first_name", name);
    }

    public void setLastName(String name) {
        set("last_name", name);
    }

    /**
     * Only saved to preferences here.
     */
    public void setMaxNumStoredNotifications(long num) {
        Context context = contextReference.get();
        if (context == null)
            return;
        SdkUtils.savePref("maxNumStoredNotifications", num, context);
    }

    public void setMonthOfBirth(int month_of_birth) {
        set("month_of_birth", month_of_birth);
    }

    public void setName(String name) {
        set("name", name);
    }

    /**
     * Writes {"id","time"} under the given preference, the shape getNotificationId parses; the
     * time comes from SdkUtils.getCurrentTime.
     */
    void setNotificationAndTime(String pref, long id) {
        Context context = contextReference.get();
        if (context == null)
            return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("time", SdkUtils.getCurrentTime());
            SdkUtils.savePref(pref, jsonObject.toString(), context);
        } catch (JSONException exception) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "JSONException in setting notification and time");
        }
    }

    public void setPhoneNumber(String number) {
        set("phoneNo", number);
    }

    protected void setQgEmail(String email) {
        set("qgEmail", email);
    }

    /**
     * Stored as the "user_id" profile attribute; the static userId sent with each batch is loaded
     * separately from SdkUtils.
     */
    public void setUserId(String userId) {
        set("user_id", userId);
    }

    public void setUtmCampaign(String utmCampaign) {
        set("utmCampaign", utmCampaign);
    }

    public void setUtmContent(String utmContent) {
        set("utmContent", utmContent);
    }

    public void setUtmMedium(String utmMedium) {
        set("utmMedium", utmMedium);
    }

    public void setUtmSource(String utmSource) {
        set("utmSource", utmSource);
    }

    public void setUtmTerm(String utmTerm) {
        set("utmTerm", utmTerm);
    }

    public void setYearOfBirth(int year_of_birth) {
        set("year_of_birth", year_of_birth);
    }

    /**
     * Arrays of flat objects are collected into the set and replaced by their string form.
     * {"total":10,"items":[{"sku":"a"}]} becomes {"total":10,"items":"[{\"sku\":\"a\"}]"} plus a
     * set holding that array. Other values are copied unchanged. Returns null on JSONException.
     */
    Pair<JSONObject, Set<JSONArray>> stripMultiEvents(JSONObject jsonObject) {
        try {
            JSONObject newEventInfo = new JSONObject();
            Set<JSONArray> multiEvents = new HashSet<>();
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object item = jsonObject.get(key);
                if (item instanceof JSONArray) {
                    if (isArrayOfFlatJSONObjects((JSONArray) item)) {
                        multiEvents.add((JSONArray) item);
                        newEventInfo.put(key, item.toString());
                        continue;
                    }
                }
                newEventInfo.put(key, item);
            }
            return new Pair<>(newEventInfo, multiEvents);
        } catch (JSONException e) {
            Log.e(QG.class.getSimpleName(), "", e);
            return null;
        }
    }

    public static void initializeSdkForRN(Context context, String appId) {
        // Calls the three-argument form with a fixed default sender id.
        initializeSdkForRN(context, appId, "912856755471");
    }

    private void setCustomKey4Unity(String key, double value) {
        set(key, value);
    }

    public void logEvent(@NonNull String eventName, double vts) {
        logEvent(eventName, null, vts, null);
    }

    private void setCustomKey4Unity(String key, byte value) {
        set(key, value);
    }

    /**
     * logs the event using eventName
     *
     * @param eventName name of event by which it will be logged. It should not contain special character.
     * @param data      parameters of event. Values must be String, Number or Boolean.
     */
    public void logEvent(@NonNull String eventName, JSONObject data) {
        logEvent(eventName, data, null, null);
    }

    private void logEvent4Unity(@NonNull String eventName, String data, double vts) {
        try {
            JSONObject dataObject = new JSONObject(data);
            logEvent(eventName, dataObject, vts);
        } catch (JSONException e) {
            Log.e(QG.class.getSimpleName(), "", e);
        }
    }

    public static void initializeSdk(Application application, final String appId) {
        // Calls the three-argument form with the same fixed default sender id.
        initializeSdk(application, appId, "912856755471");
    }

    /**
     * logs the event using eventName
     *
     * @param eventName name of event by which it will be logged. It should not contain special character.
     * @param data      parameters of event. Values must be String, Number or Boolean.
     * @param vts       value of the event
     */
    public void logEvent(@NonNull String eventName, JSONObject data, Double vts) {
        logEvent(eventName, data, vts, null);
    }

    /**
     * logs the event using eventName
     *
     * @param eventName name of event by which it will be logged. It should not contain special character.
     * @param data      parameters of event. Values must be String, Number or Boolean.
     * @param vts       value of the event
     * @param currency  three letter currency of the value
     */
    public void logEvent(@NonNull String eventName, JSONObject data, Double vts, String currency) {
        // Public events are always attributed to recent notifications.
        logEventImpl(eventName, data, vts, currency, true);
    }

    /**
     * it gets the instance of {@link QG} by taking applicationContext as input parameter,
     * creating and initializing it if needed.
     *
     * @param context application context
     * @return the {@link QG} instance
     */
    public static QG getInstance(Context context) {
        return QG.getInstance(context, true);
    }

    private void logEvent4Unity(@NonNull String eventName, String data, double vts, String currency) {
        try {
            JSONObject dataObject = new JSONObject(data);
            logEvent(eventName, dataObject, vts, currency);
        } catch (JSONException e) {
            Log.e(QG.class.getSimpleName(), "", e);
        }
    }

    private void setCustomKey4Unity(String key, short value) {
        set(key, value);
    }

    /**
     * logs the event using eventName
     *
     * @param eventName      name of event by which it will be logged. It should not contain special character.
     * @param data           single event JSON
     * @param eventVts       event value
     * @param vtsCurr        value currency
     * @param multiEventName name of the multi event
     * @param attribution    flag to attribute event to notification if arrived
     */
    public void logEvent(@NonNull String eventName, @NonNull JSONObject data, Double eventVts, String vtsCurr, String multiEventName, @NonNull boolean attribution) {
        // Events without an array of flat objects, or with a nested object, are dropped with no
        // log.
        if (!isValidEventInfo(data)) {
            return;
        }
        Pair<JSONObject, Set<JSONArray>> eventInfo = stripMultiEvents(data);
        // The main event is logged first, always with attribution; the sub-events then use the
        // given attribution flag.
        logEvent(eventName, eventInfo.first, eventVts, vtsCurr);
        String subEventName = DEFAULT_CONVERTED_EVENT_PREFIX + eventName;
        // A non-empty multiEventName replaces the default prefixed name.
        if (multiEventName != null && !multiEventName.equals("")) {
            subEventName = multiEventName;
        }
        logMultiEvents(subEventName, eventInfo.second, attribution);
    }

    /**
     * Stamps the record with "qgts" and appends it to the events cache.
     */
    void logEvent(JSONObject jsonObject) {
        try {
            jsonObject.put("qgts", SdkUtils.getCurrentTime());
            // At 100 or more cached events the logger runs first, moving the cache into dataPoint
            // before this record is added. While a post is in flight the run returns at once and
            // the cache grows past 100.
            if (cachedEvents.length() >= 100) {
                batchedDataLogger.run();
            }
            // Appends under the instance lock used by writeBatchedDataToPrefs and the merge
            // methods.
            synchronized (this) {
                cachedEvents.put(jsonObject);
            }
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR", "JSONException in logging event");
        }
    }

    /**
     * Copies the ids into the static fields and reloads userId, which every later batch and
     * recommendation URL reads.
     */
    private void initialize(String appId, String senderId) {
        Context context = contextReference.get();
        if (context == null)
            return;
        QG.senderId = senderId;
        userId = SdkUtils.getUserId(context);
        QG.appId = appId;
        SdkUtils.log(LogLevel.SETTINGS, "SETTINGS",
                "%s: %s\n %s: %s\n %s: %s\n", "appId",
                QG.appId, "userId", QG.userId, "senderId", QG.senderId);
    }

    /**
     * Fetches a recommendation URL and hands the chosen JSON array to the Completion.
     */
    private static class RecommendationFetchTask extends AsyncTask<String, Object, Object> {
        private final Completion completion;
        /**
         * True for scenario requests, which read "items"; false for the filter requests, which
         * read "value".
         */
        private Boolean fetchItems = false;

        RecommendationFetchTask(Completion completion, Boolean items) {
            this.completion = completion;
            this.fetchItems = items;
        }

        RecommendationFetchTask(Completion completion) {
            this.completion = completion;
        }

        @Override
        protected Object doInBackground(String... params) {
            String url = params[0];
            JSONArray result = new JSONArray();
            try {
                // The request runs synchronously on the task's background thread.
                ApiResponse response = ApiRequest.create(url).execute();
                if (response.getStatusCode() == 200) {
                    JSONObject resultJobj = new JSONObject(response.getBody());
                    if (this.fetchItems)
                        result = resultJobj.optJSONArray("items");
                    else
                        result = resultJobj.optJSONArray("value");
                    // A response without the expected array still yields an empty array rather
                    // than null.
                    if (result == null)
                        result = new JSONArray();
                } else {
                    SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Recommendation: Invalid scenarioId or query params");
                }
            } catch (Exception ex) {
                SdkUtils.log(LogLevel.DEVELOPER_ERRORS, LOG_TAG, "Error getting recommendation", ex);
            } finally {
                // Completion is always called on the background thread, with an empty array after
                // a non-200 status or an exception.
                completion.onComplete(result);
            }
            return null;
        }
    }

    public void logEvent(@NonNull String eventName, double vts, String currency) {
        logEvent(eventName, null, vts, currency);
    }

}
