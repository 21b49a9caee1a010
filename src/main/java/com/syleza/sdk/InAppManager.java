/*
 * Keeps a set of in-app campaigns saved as one JSON string, picks one when a trigger event
 * arrives, and places it over the foreground activity. Campaigns come in through addCampaign,
 * which merges them with their stored display state and prefetches their images. handleCampaign
 * runs getMatchingCampaign against time windows, display caps, cooldowns and event conditions,
 * then posts a delayed CampaignDisplayTask. The lifecycle callbacks keep currentActivity and
 * activityName up to date, re-show the active InApp on each resumed activity, and on leaving the
 * app may enqueue a one-time message. showCampaign swaps in a new InAppView on the UI thread and
 * records the display through markShown and saveCampaigns.
 */
package com.syleza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class InAppManager implements Application.ActivityLifecycleCallbacks {
    static boolean isEnabled = false;
    /**
     * Created lazily; every getInstance call after the first returns it and ignores the
     * Application passed in.
     */
    private static InAppManager instance = null;
    private final WeakReference<Context> contextRef;
    /**
     * Stored campaigns keyed by notificationId as a decimal string, each a JSON object with
     * timing, caps, whenCond and display state; it is read and written through the
     * campaignIdentifier preference.
     */
    private static JSONObject campaigns = null;
    // Hidden Activity names
    private static final List<String> hiddenActivities = new ArrayList<>();
    /**
     * Ids whose display timestamp markShown has already appended in this process, so repeated
     * shows of one id add a single history entry.
     */
    private static final Set<Long> shownNotificationIds = new HashSet<>();
    /**
     * Ids of campaigns whose view addInAppView has put on screen.
     */
    private static final Set<Long> displayedNotificationIds = new HashSet<>();
    /**
     * Ids already shown expanded; onActivityResumed shows these collapsed.
     */
    final Set<Long> expandedNotificationIds = new HashSet<>();
    /**
     * Ids shown with updateStats; showCampaign skips a further stats display of one of these while
     * a view exists.
     */
    private final Set<Long> shownInAppIds = new HashSet<>();
    /**
     * Ids whose view was GONE when an activity paused; onActivityResumed won't bring these back.
     */
    private final Set<Long> hiddenNotificationIds = new HashSet<>();
    /**
     * Keyed by the Activity itself; a destroyed activity is removed.
     */
    HashMap<Context, ActivityState> activityStates = new HashMap<>();
    /**
     * Last activity started or resumed, held weakly so the manager doesn't keep it alive; while it
     * is null, handleCampaign returns before scheduling anything.
     */
    WeakReference<Activity> currentActivity;
    /**
     * Pending delay countdown from the latest CampaignDisplayTask; handleCampaign cancels it
     * before posting another, so only the newest match is shown.
     */
    CountDownTimer delayTimer;
    private InAppView inAppView;
    /**
     * Simple class name of the activity last paused, started or resumed; onActivityStopped
     * compares it with the stopping activity.
     */
    private String activityName;

    /**
     * Callbacks start at registration, so activities created earlier are tracked only if passed to
     * replayActivityCallbacks.
     */
    private InAppManager(Application application) {
        application.registerActivityLifecycleCallbacks(this);
        contextRef = new WeakReference<>(application.getApplicationContext());
    }

    public static InAppManager getInstance(Application application) {
        if (instance != null) {
            return instance;
        }
        instance = new InAppManager(application);
        // Loading and pruning (which also saves) happen only when the instance is created; a JSON
        // error is logged and the instance is still returned.
        try {
            instance.loadCampaigns();
            instance.removeExpiredCampaigns();
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "JSONException in loading/deleting campaign: %s", e);
        }
        return instance;
    }

    /**
     * Compares strings ignoring case: contains and not cont test for a substring, equals and !=
     * test the whole string, and any other operator gives false. For contains with no substring
     * hit, control falls through to the equals check, which that operator skips, so the result is
     * false. Example: condition Shoe against Red SHOES is true for contains and false for equals.
     */
    private boolean compareStrings(String operator, String condValue, String actualValue) {

        String lowerCondValue = condValue.toLowerCase(Locale.ROOT);
        actualValue = actualValue.toLowerCase(Locale.ROOT);

        boolean res = actualValue.contains(lowerCondValue);

        if (operator.equals("contains") && res) {
            return true;
        }
        if (operator.equals("not cont") && !res) {
            return true;
        }

        res = lowerCondValue.equals(actualValue);
        if (operator.equals("equals")) {
            return res;
        } else if (operator.equals("!=")) {
            return !res;
        }
        return false;
    }

    private void reattachView(Context context) {
        if (inAppView.getParent() != null) {
            ((ViewGroup) inAppView.getParent()).removeView(inAppView);
        }
        addInAppView(context);
    }

    /**
     * An empty stored string is treated as {}; if the application context is gone, campaigns is
     * left as it was.
     */
    private void loadCampaigns() throws JSONException {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        String campaignData = SdkUtils.getString(context, "campaignIdentifier");
        if ("".equals(campaignData)) {
            campaignData = "{}";
        }
        campaigns = new JSONObject(campaignData);
    }

    private boolean compareBooleans(String operator, boolean condValue, boolean actualValue) {
        if (operator.equals("equals")) {
            return actualValue == condValue;
        } else if (operator.equals("!=")) {
            return actualValue != condValue;
        }
        return false;
    }

    /**
     * Booleans take only equals and !=; longs and doubles also take >, <, >= and <=, and any other
     * operator gives false. The actual value is on the left, so > 10 means the actual value is
     * greater than 10.
     */
    private boolean compareDoubles(String operator, double condValue, double actualValue) {
        switch (operator) {
            case "equals":
                return actualValue == condValue;
            case "!=":
                return actualValue != condValue;
            case ">":
                return actualValue > condValue;
            case "<":
                return actualValue < condValue;
            case ">=":
                return actualValue >= condValue;
            case "<=":
                return actualValue <= condValue;
            default:
                return false;
        }
    }

    private boolean compareLongs(String operator, long condValue, long actualValue) {
        switch (operator) {
            case "equals":
                return actualValue == condValue;
            case "!=":
                return actualValue != condValue;
            case ">":
                return actualValue > condValue;
            case "<":
                return actualValue < condValue;
            case ">=":
                return actualValue >= condValue;
            case "<=":
                return actualValue <= condValue;
            default:
                return false;
        }
    }

    /**
     * Tests one condition of the form {param, op, value} against the event properties. Null
     * properties never match, and exists needs only the key. Otherwise the runtime types of both
     * values pick the comparison: whole numbers compare as longs, a decimal condition compares
     * with any number as doubles, and booleans and strings use their own rules. Any other pairing,
     * including a missing param, gives false.
     */
    private boolean matchCondition(JSONObject when, JSONObject condition) throws JSONException {
        if (when == null) {
            Context context = contextRef.get();
            if (context == null) {
                return false;
            }
            QG.getInstance(context).logEvent("inapp_param_missing");
            return false;
        }
        String param = condition.optString("param", "");
        String operator = condition.optString("op", "");
        if (operator.equals("exists")) {
            return when.has(param);
        }

        Object condObject = condition.opt("value");
        Object actualObject = when.opt(param);

        // A whole-number condition is compared only with a whole-number actual value. Condition 5
        // against actual 5.0 fits no branch and gives false, while condition 5.0 against actual 5
        // compares 5.0 with 5.0.
        if ((condObject instanceof Integer || condObject instanceof Long)
                && (actualObject instanceof Integer || actualObject instanceof Long)) {
            long condValue = ((Number) condObject).longValue();
            long actualValue = ((Number) actualObject).longValue();
            return compareLongs(operator, condValue, actualValue);
        } else if ((condObject instanceof Float || condObject instanceof Double) && actualObject instanceof Number) {
            double condValue = ((Number) condObject).doubleValue();
            double actualValue = ((Number) actualObject).doubleValue();
            return compareDoubles(operator, condValue, actualValue);
        } else if (condObject instanceof Boolean && actualObject instanceof Boolean) {
            boolean condValue = ((Boolean) condObject);
            boolean actualValue = ((Boolean) actualObject);
            return compareBooleans(operator, condValue, actualValue);
        } else if (condObject instanceof String && actualObject instanceof String) {
            return compareStrings(operator, condition.getString("value"), when.getString(param));
        } else {
            return false;
        }
    }

    /**
     * The trigger matches when its eventName equals the event, which is enough when there is no
     * operator or there are no conditions. The operator is case-insensitive: and needs every
     * condition, or needs one, and any other value skips the conditions and returns true. Example:
     * with or, results false then true return at the second; with and, true then false return at
     * the second.
     */
    private boolean matchEvent(String eventName, JSONObject when, JSONObject properties) throws JSONException {
        String triggerName = when.optString("eventName");
        if (!triggerName.equals(eventName)) {
            return false;
        }

        String logicOp = when.optString("operator");
        if (logicOp == null || logicOp.equals("")) {
            return true;
        }

        logicOp = logicOp.toLowerCase(Locale.ENGLISH);
        JSONArray conditions = when.optJSONArray("conditions");
        if (conditions == null || conditions.length() == 0) {
            return true;
        }

        for (int i = 0; i < conditions.length(); i++) {
            boolean result = matchCondition(properties, conditions.getJSONObject(i));
            if (logicOp.equals("and")) {
                if (!result) {
                    return false;
                }
            } else if (logicOp.equals("or")) {
                if (result) {
                    return true;
                }
            }
        }

        // Reached when and saw no failure, giving true, or when or saw no success, giving false.
        return !logicOp.equals("or");
    }

    /**
     * Sends the created, started and resumed callbacks for one activity, in lifecycle order and
     * with no saved state; this makes it currentActivity and may re-show the active InApp on it.
     */
    void replayActivityCallbacks(Activity activity) {
        onActivityCreated(activity, null);
        onActivityStarted(activity);
        onActivityResumed(activity);
    }

    /**
     * Uses the window's android.R.id.content frame; a context that isn't an Activity raises a
     * ClassCastException with its own message.
     */
    private View getContentView(Context context) {
        View contentView;
        try {
            contentView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        } catch (ClassCastException e) {
            throw new ClassCastException("Please provide an Activity context for this InApp.");
        }
        return contentView;
    }

    /**
     * Counts whole days, floored, from the start of start's local calendar day (hour, minute and
     * second set to zero) to end. Example: start at 23:00 on day 1 and end at 01:00 on day 3 gives
     * 49 hours, or 2.04 days, so 2. An end earlier than that day start gives a negative count.
     */
    int daysBetween(long start, long end) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(start);
        startDate.set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        double elapsedMillis = end - startDate.getTimeInMillis();
        double dayCountFractional = elapsedMillis / (1000 * 60 * 60 * 24d);
        return (int) Math.floor(dayCountFractional);
    }

    /**
     * Returns the first stored campaign, in key iteration order, that passes every filter below,
     * or null. The filters are: active window, one-time and permanently closed flags, total
     * display cap, event conditions, minutes since the last display, and a per-cycle frequency
     * cap.
     */
    private JSONObject getMatchingCampaign(String triggerName, JSONObject prop) throws JSONException {
        SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign called");

        if (campaigns == null) {
            return null;
        }

        Iterator<String> it = campaigns.keys();
        while (it.hasNext()) {
            String notificationId = it.next();
            JSONObject campData = campaigns.getJSONObject(notificationId);
            Log.d(InAppManager.class.getSimpleName(), "getMatchingCampaign: campaign " + campData);
            long startTime = campData.getLong("startTime");
            long endTime = campData.getLong("endTime");

            // A campaign outside its startTime to endTime window, measured by
            // SdkUtils.getCurrentTime, is skipped; both ends count as inside.
            if (startTime > SdkUtils.getCurrentTime() || endTime < SdkUtils.getCurrentTime()) {
                SdkUtils.log(LogLevel.DEBUG, "InApp" , "getMatchingCampaign: current time < startTime");
                continue;
            }

            // showOnce defaults to true, so a campaign without it stays eligible only until
            // markShown sets shown.
            boolean showOnce = campData.optBoolean("showOnce", true);
            boolean shown = campData.optBoolean("shown", false);
            if (showOnce && shown) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: showOnce && shown");
                continue;
            }

            boolean closePermanent = campData.optBoolean("closePermanent");
            if (closePermanent) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: closePermanent");
                continue;
            }

            // -1, the default, means no total cap; otherwise the number of displayHistory entries
            // must stay below it, so a cap of 3 stops after the third display.
            int maxNumTimesToShow = campData.optInt("maxNumTimesToShow", -1);
            JSONArray displayHistory = campData.optJSONArray("displayHistory");
            int numTimesShown;
            if (displayHistory == null) {
                numTimesShown = 0;
            } else {
                numTimesShown = displayHistory.length();
            }
            if (maxNumTimesToShow != -1 && (maxNumTimesToShow <= numTimesShown)) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: " +
                        "maxNumTimesToShow != -1 && maxNumTimesToShow <= numTimesShown");
                continue;
            }

            // whenCond is required; a campaign without it throws JSONException, which ends the
            // whole search inside handleCampaign.
            JSONObject when = campData.getJSONObject("whenCond");
            boolean eventMatch = this.matchEvent(triggerName, when, prop);
            if (!eventMatch) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: condition not matching");
                continue;
            }

            int cycle = campData.optInt("cycle", 0);
            // msgInterval is stored in minutes and converted to milliseconds, so 30 becomes
            // 1,800,000.
            long msgInterval = campData.optInt("msgInterval", 0);
            msgInterval = msgInterval * 1000 * 60;

            long currTime = System.currentTimeMillis();
            // A campaign with no history is returned at once, without the interval and frequency
            // checks.
            if (displayHistory == null) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: displayHistory == null");
                return campData;
            }
            int historyLength = displayHistory.length();
            if (historyLength > 0) {
                // The last entry is the most recent display, because markShown appends timestamps
                // in order.
                long lastDisplayTimeStamp = displayHistory.optLong(historyLength - 1);
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: currTime == " + currTime);
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: lastDisplayTimeStamp == " + lastDisplayTimeStamp);
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: msgInterval == " + msgInterval);
                if (currTime - lastDisplayTimeStamp < msgInterval) {
                    SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: currTime - lastDisplayTimeStamp < msgInterval");
                    continue;
                }
            }

            // frequency 0, the default, means no per-cycle cap.
            int frequency = campData.optInt("frequency", 0);
            if (frequency == 0) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: MATCH (total cap) !!!");
                return campData;
            }

            if (historyLength < frequency) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: historyLength < frequency");
                return campData;
            }

            // Takes the frequency-th most recent display; if it falls within the last cycle days,
            // the cap has been reached. Example: frequency 2, cycle 1 and history [t1, t2, t3]
            // read t2, and a t2 from earlier today gives 0 days, which is less than 1, so the
            // campaign is skipped.
            long recordTimeStamp = displayHistory.optLong(historyLength - frequency);

            if (daysBetween(recordTimeStamp, currTime) < cycle) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: currTime == " + currTime + " recordTimeStamp == " + recordTimeStamp + " cycle == " + cycle);
                continue;
            }

            SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: MATCH !!!");
            return campData;
        }

        return null;
    }

    /**
     * Drops campaigns whose endTime is before SdkUtils.getCurrentTime, then saves the rest.
     */
    private void removeExpiredCampaigns() throws JSONException {
        Iterator<String> it = campaigns.keys();
        // Keys are collected first and removed afterwards, so the object isn't changed while its
        // key iterator is in use.
        List<String> keysToRemove = new ArrayList<>();

        while (it.hasNext()) {
            String notificationId = it.next();
            JSONObject campData = campaigns.getJSONObject(notificationId);

            long endTime = campData.getLong("endTime");

            if (endTime < SdkUtils.getCurrentTime()) {
                keysToRemove.add(notificationId);
            }
        }

        for (int i = 0; i < keysToRemove.size(); i++) {
            campaigns.remove(keysToRemove.get(i));
        }

        saveCampaigns();
    }

    /**
     * Records one display. The first call for an id in this process appends the current time to
     * displayHistory. Every call sets shown, and when the context can still be reached it also
     * calls setNotificationAndTime with the id, stores the object under its id and saves all
     * campaigns.
     */
    private void markShown(JSONObject campData) throws JSONException {
        long notificationId = campData.getLong("notificationId");
        if (!shownNotificationIds.contains(notificationId)) {
            shownNotificationIds.add(notificationId);

            JSONArray displayHistory = campData.optJSONArray("displayHistory");
            if (displayHistory == null) {
                displayHistory = new JSONArray();
                campData.put("displayHistory", displayHistory);
            }
            displayHistory.put(System.currentTimeMillis());
        }

        campData.put("shown", true);
        Context context = contextRef.get();
        if (context == null) {
            // With the context gone, shown is set only on the in-memory object and nothing is
            // saved.
            return;
        }
        QG.getInstance(context).setNotificationAndTime("lastNotification", campData.getLong("notificationId"));

        campaigns.put(Long.toString(notificationId), campData);
        saveCampaigns();
    }

    /**
     * Called for a trigger event: picks a campaign and, if one matches and an activity has been
     * seen, schedules it on the main thread after its delay. Exceptions are logged and not
     * rethrown.
     */
    void handleCampaign(String triggerName, JSONObject prop) {
        try {
            JSONObject campaignData = getMatchingCampaign(triggerName, prop);
            SdkUtils.log(LogLevel.DEBUG, "InApp", "campaigns matched: %s", campaignData);
            if (currentActivity == null) return;
            // There is a campaign which is matching for this trigger
            if (campaignData != null) {
                // If an InApp is already shown, pass the y position at which it is placed.
                if (inAppView != null && inAppView.contentView != null) {
                    Context context = contextRef.get();
                    if (context != null) {
                        // convertPxToDp turns the current view's y from pixels into dp before it
                        // is stored in the campaign as margin.
                        campaignData.put("margin", SdkUtils.convertPxToDp(context, (int) inAppView.contentView.getY()));
                    }
                }

                // delayTime is in seconds, so 3 becomes a 3000 ms countdown; 0 shows the campaign
                // when the timer first finishes.
                int delay = campaignData.optInt("delayTime", 0);
                delay *= 1000;

                if (delayTimer != null) {
                    delayTimer.cancel();
                }
                // Posting to the main looper means CampaignDisplayTask builds its CountDownTimer
                // there, since a CountDownTimer delivers its callbacks on the looper of the thread
                // that created it.
                new Handler(Looper.getMainLooper()).post(new CampaignDisplayTask(this, delay, campaignData));
            }
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEBUG,"InApp","JSONException in loading campaign - %s", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the activity's canonical class name once; the list is static, so the setting lasts
     * for the process and covers every instance of that class.
     */
    void addHiddenActivity(Activity activity) {
        String activityPath = activity.getClass().getCanonicalName();
        SdkUtils.log(LogLevel.DEBUG, "InApp", "hideShowInApp: " + activityPath);
        if (!hiddenActivities.contains(activityPath)) {
            hiddenActivities.add(activityPath);
        }
    }

    /**
     * An InApp may be shown on an activity unless its canonical class name was passed to
     * addHiddenActivity.
     */
    boolean isInAppAllowed(Activity activity) {
        String classPath = activity.getClass().getCanonicalName();
        SdkUtils.log(LogLevel.DEBUG, "InApp", "hideShowInApp: " + classPath + " " + !hiddenActivities.contains(classPath));
        return !hiddenActivities.contains(classPath);
    }

    /**
     * Downloads the icon, and for each of the hero, body and actions sections of
     * fbCreative.fb_push_card, a background url whose _type is Image in any case; each download
     * passes qginapp as the third argument. Nothing is fetched if the context is gone.
     */
    private void prefetchImages(JSONObject campaignData) throws FetchingResourcesFailedException {
        String imageUrl = campaignData.optString("icon");
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        ImageDownloader.download(context, imageUrl, "qginapp");

        JSONObject fbCreative = campaignData.optJSONObject("fbCreative");
        if (fbCreative != null) {
            JSONObject fbPushCard = fbCreative.optJSONObject("fb_push_card");
            if (fbPushCard != null) {
                String[] sections = new String[]{"hero", "body", "actions"};
                for (String section : sections) {
                    JSONObject child = fbPushCard.optJSONObject(section);
                    if (child != null) {
                        JSONObject background = child.optJSONObject("background");
                        if (background != null && "Image".equalsIgnoreCase(background.optString("_type"))) {
                            String bgImageUrl = background.optString("url");
                            ImageDownloader.download(context, bgImageUrl, "qginapp");
                        }
                    }
                }
            }
        }
    }

    /**
     * Serializes the whole campaign set under campaignIdentifier, the key loadCampaigns reads; any
     * exception is logged and not thrown.
     */
    void saveCampaigns() {
        if (campaigns == null) {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "`campaigns` are null");
        }
        Context context;
        try {
            context = contextRef.get();
            if (context == null) {
                return;
            }
            SdkUtils.putString("campaignIdentifier", campaigns.toString(), context);
        } catch (Exception e) {
            SdkUtils.log(LogLevel.DEBUG,"InApp","Exception - %s", e);
        }
    }

    /**
     * Merges an incoming campaign with the stored one that has the same notificationId, carrying
     * over shown, displayHistory and closePermanent so that a refreshed campaign keeps its caps.
     * An incoming messageNo lower than the stored one is ignored, and an equal or higher one
     * replaces it. Example: with 5 stored, 4 is dropped and 5 or 6 replaces it.
     */
    void addCampaign(JSONObject campaignData) throws JSONException {
        SdkUtils.log(LogLevel.DEBUG, "InApp", "campaign --- %s", campaignData);
        String id = Long.toString(campaignData.getLong("notificationId"));
        boolean shown = false;
        JSONArray displayHistory = null;


        if (campaigns == null) {
            campaigns = new JSONObject();
        }

        boolean closePermanent = false;
        // Long.MIN_VALUE lets any campaign with no stored copy pass the messageNo check.
        long messageNo = Long.MIN_VALUE;

        JSONObject oldCamp = campaigns.optJSONObject(id);
        if (oldCamp != null) {
            shown = oldCamp.optBoolean("shown", false);
            messageNo = oldCamp.getLong("messageNo");
            displayHistory = oldCamp.optJSONArray("displayHistory");
            closePermanent = oldCamp.optBoolean("closePermanent");
        }

        if (messageNo > campaignData.getLong("messageNo")) {
            return;
        }

        campaignData.put("shown", shown);
        // For a new campaign this puts null, which org.json treats as removing the key, so any
        // displayHistory sent in the payload is dropped.
        campaignData.put("displayHistory", displayHistory);
        campaignData.put("closePermanent", closePermanent);

        // Images are fetched before storing; if prefetchImages throws, the campaign is not stored
        // and expired ones are not pruned.
        try {
            // Prefetch images
            prefetchImages(campaignData);

            // Save Campaign locally
            campaigns.put(id, campaignData);

            // Pruning also saves, which persists the new campaign.
            removeExpiredCampaigns();
        } catch (IOException e) {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "FetchingResourcesException - %s", e);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Each lifecycle callback records the activity's stage in activityStates;
        // onActivityDestroyed removes the entry so the map stops holding the activity.
        activityStates.put(activity, ActivityState.CREATED);
        SdkUtils.log(LogLevel.DEBUG, "InApp", "activity created - " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityStates.remove(activity);
        SdkUtils.log(LogLevel.DEBUG, "InApp", "activity destroyed: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pausing steps the state back to STARTED. A view that is GONE at pause marks its campaign
        // hidden, so later resumes won't show it again.
        activityStates.put(activity, ActivityState.STARTED);
        activityName = activity.getClass().getSimpleName();

        if(inAppView != null && inAppView.getVisibility() == View.GONE && inAppView.campaign != null) {
            hiddenNotificationIds.add(inAppView.campaign.optLong("notificationId"));
        }
        SdkUtils.log(LogLevel.DEBUG, "InApp", "activity paused: " + activity.getClass().getSimpleName());

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Moves the current InApp onto the newly resumed activity when that is allowed and the
        // campaign isn't hidden, without display stats.
        activityStates.put(activity, ActivityState.RESUMED);
        activityName = activity.getClass().getSimpleName();
        currentActivity = new WeakReference<>(activity);

        if (inAppView != null && isInAppAllowed(activity) && inAppView.campaign != null
                && !hiddenNotificationIds.contains(inAppView.campaign.optLong("notificationId"))) {
            // Display the InApp when an activity is resumed
            try {
                // Works on a copy made through a string round trip, so the edits below leave
                // inAppView.campaign unchanged.
                JSONObject campData = new JSONObject(inAppView.campaign.toString());
                // An id already shown expanded comes back collapsed: the first resume with
                // expanded true adds the id and shows it expanded, and later resumes force
                // expanded to false.
                if(expandedNotificationIds.contains(campData.optLong("notificationId"))) {
                    campData.put("expanded", false);
                }

                if(campData.optBoolean("expanded")) {
                    expandedNotificationIds.add(campData.optLong("notificationId"));
                }

                if (inAppView.contentView != null) {
                    Context context = contextRef.get();
                    if (context != null) {
                        int marginTop = SdkUtils.convertPxToDp(context, (int) inAppView.contentView.getY());
                        // Keeps the InApp at its current height on the new screen.
                        campData.put("margin", marginTop);
                    }
                }
                showCampaign(activity, campData, false);
            } catch (JSONException e) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "JSONException in displaying campaign: %s", e);
            }

        }
        SdkUtils.log(LogLevel.DEBUG, "InApp", "activity resumed: " + activity.getClass().getSimpleName());

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Starting also sets currentActivity, so handleCampaign can target an activity before it
        // resumes.
        activityStates.put(activity, ActivityState.STARTED);
        activityName = activity.getClass().getSimpleName();
        currentActivity = new WeakReference<>(activity);
        SdkUtils.log(LogLevel.DEBUG, "InApp", "activity started: " + activity.getClass().getSimpleName());

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stopping steps the state back to CREATED.
        activityStates.put(activity, ActivityState.CREATED);
        try {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "activity stopped: " + activity.getClass().getSimpleName());

            SdkUtils.log(LogLevel.DEBUG, "InApp", "mActivityName: " + activityName);
            SdkUtils.log(LogLevel.DEBUG, "InApp", "First app launch: " + SdkUtils.getBoolean(activity, "fal", true));

            // The stopping activity's name equals activityName only if no other activity paused,
            // started or resumed after it; that is not the case when another activity is started
            // over it, because that activity's onStart comes first. The fal flag, which defaults
            // to true, limits this to the first time.
            if (activityName.equals(activity.getClass().getSimpleName()) && SdkUtils.getBoolean(activity, "fal", true)) {

                // fal is cleared before the message check, so this runs at most once even when fep
                // holds no message.
                SdkUtils.putBoolean("fal", false, activity);
                String message = SdkUtils.getString(activity, "fep");

                if (message.isEmpty()) {
                    return;
                }

                Context context = contextRef.get();
                if (context == null) {
                    return;
                }
                // The stored fep text goes to NotificationJobIntentService as the message extra,
                // with action QG.
                Intent serviceIntent = new Intent(context, NotificationJobIntentService.class);
                serviceIntent.setAction("QG");

                Bundle bundle = new Bundle();
                SdkUtils.log(LogLevel.DEBUG, "InApp", "message: ", message);

                bundle.putString("message", message);
                serviceIntent.putExtras(bundle);
                NotificationJobIntentService.enqueueWork(context, serviceIntent);

                SdkUtils.log(LogLevel.DEBUG, "InApp", "enqueued the first exit push");
            }
        } catch (Exception e) {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "Exception: " + e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Adds any kind of InApp on to the screen
     */
    private void addInAppView(final Context context) {
        // Records the id as displayed; the view must have no parent when it is added, which
        // reattachView makes sure of.
        if(inAppView != null && inAppView.campaign != null){
            displayedNotificationIds.add(inAppView.campaign.optLong("notificationId"));
        }
        ((ViewGroup) getContentView(context)).addView(inAppView);
    }

    /**
     * Displays the InApp on the given foreground Activity, replacing any InApp already shown.
     */
    void showCampaign(final Activity activity, final JSONObject campData, final boolean updateStats) {
        // runOnUiThread runs this at once when already on the UI thread and posts it otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A stats display of an id already shown with stats is skipped while any InApp
                    // view exists; re-shows from onActivityResumed pass false and always go ahead.
                    if (updateStats && inAppView !=  null && inAppView.campaign != null &&
                            shownInAppIds.contains(campData.optLong("notificationId"))) {
                        return ;

                    }
                    InAppView view = new InAppView(activity);
                    view.init(campData, InAppManager.this);
                    // The new view fills the content frame.
                    view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // If a view is already being shown, remove it
                    if (inAppView != null && inAppView.getParent() != null) {
                        ((ViewGroup) inAppView.getParent()).removeView(inAppView);
                    }
                    inAppView = view;
                    // markShown runs on every show, including resumes, but adds a history
                    // timestamp only once per id per process.
                    markShown(campData);
                    reattachView(activity);
                    if (updateStats) {
                        // Only trigger-driven displays send qg_inapp_displayed and record the id
                        // in shownInAppIds and, if it is expanded, in expandedNotificationIds.
                        inAppView.sendEvent("qg_inapp_displayed");
                        shownInAppIds.add(campData.optLong("notificationId"));
                        if (campData.optBoolean("expanded")) {
                            expandedNotificationIds.add(campData.optLong("notificationId"));
                        }
                    }
                } catch (Exception e) {
                    SdkUtils.log(LogLevel.DEBUG, "InApp", "Exception in displaying campaign - %s", e);
                }
            }
        });
    }

    /**
     * Stage stored per activity in activityStates; a paused activity goes back to STARTED and a
     * stopped one to CREATED.
     */
    enum ActivityState {
        NOT_CREATED, CREATED, STARTED, RESUMED,
    }
}
