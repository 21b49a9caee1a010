/*
 * Robolectric tests of the in-app campaign flow: a fetch run through NotificationJobIntentService
 * stores campaigns and settings, a logged event that meets a campaign's condition adds an
 * InAppView to the current activity's content, and taps and closes log events and update the
 * stored campaign. campaign builds the one campaign shape every test edits. The later tests call
 * the private matcher through reflection and replace the static campaigns map, so they check
 * matching rules without any views.
 */
package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InAppTest {
    static final String ICON = "https://images.syleza.example/inapp/icon.png";
    private Application app;
    private QG qg;

    public static class OtherActivity extends Activity {
    }

    /**
     * Resets the harness and serves the icon before every test, so each test starts alike and
     * campaign images can download.
     */
    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        TestSdk.server();
        TestSdk.serve("images.syleza.example/inapp/icon.png", "png");
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A campaign that matches the event viewed only when its price parameter is above 10, with a
     * hero section on an image, a body section on a colour background and an actions section;
     * startTime 0 puts its start in the past.
     */
    static JSONObject campaign(long id, long messageNo) throws Exception {
        JSONObject section = new JSONObject().put("text", "Summer sale")
                .put("background", new JSONObject().put("_type", "Image").put("url", ICON));
        return new JSONObject().put("notificationId", id).put("messageNo", messageNo)
                .put("startTime", 0).put("endTime", 4102444800L).put("showOnce", false).put("expanded", true)
                .put("icon", ICON).put("deepLink", "example://sale")
                .put("whenCond", new JSONObject().put("eventName", "viewed").put("operator", "and")
                        .put("conditions", new JSONArray().put(new JSONObject().put("param", "price").put("op", ">").put("value", 10))))
                .put("fbCreative", new JSONObject().put("fb_push_card", new JSONObject().put("hero", section)
                        .put("body", new JSONObject().put("text", "20% off").put("background", new JSONObject().put("_type", "Color").put("color", "#fff3e0")))
                        .put("actions", new JSONObject().put("text", "Shop now"))));
    }

    /**
     * The response carries the campaigns plus the fep and interval settings that the first test
     * reads back; the service is run directly with the action it handles for this fetch.
     */
    private void fetch(JSONArray campaigns) throws Exception {
        TestSdk.serve("api.syleza.example/v1/inapp", new JSONObject().put("campaigns", campaigns)
                .put("fep", new JSONObject().put("title", "Bye")).put("interval", 12).toString());
        NotificationJobIntentService service = Robolectric.buildService(NotificationJobIntentService.class).create().get();
        service.onHandleWork(new Intent(app, NotificationJobIntentService.class).setAction("fdfqs"));
    }

    private InAppView shownOn(Activity activity) {
        // Drains the main looper first because views are added on it, then returns the first
        // visible InAppView among the content's children, or null.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof InAppView && content.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (InAppView) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Counts saved events with that name, so a test can check that a display, click or close was
     * logged exactly once.
     */
    private int count(String eventName) throws Exception {
        JSONArray events = TestSdk.savedEvents(app);
        int n = 0;
        for (int i = 0; i < events.length(); i++) {
            n += eventName.equals(events.getJSONObject(i).getString("eventName")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void fetchStoresCampaignsWithTheirImagesAndTheSettings() throws Exception {
        qg = TestSdk.start(app, "app-inapp");
        // Campaign 2 points at an icon the server does not serve, and campaign 3 ended at time 1,
        // long before now.
        JSONObject broken = campaign(2, 1).put("icon", "https://images.syleza.example/missing.png");
        JSONObject expired = campaign(3, 1).put("endTime", 1);
        fetch(new JSONArray().put(campaign(1, 1)).put(broken).put(expired));

        JSONObject stored = new JSONObject(SdkUtils.getString(app, "campaignIdentifier"));
        assertTrue(stored.has("1"));
        assertFalse("a failed download leaves the campaign out", stored.has("2"));
        assertFalse("an expired campaign is dropped", stored.has("3"));
        // The icon file that ImageDownloader.getFile gives for the qginapp folder must exist, and
        // interval 12 comes back as a long preference.
        assertTrue(ImageDownloader.getFile(app, ICON, "qginapp").exists());
        assertEquals("{\"title\":\"Bye\"}", SdkUtils.getString(app, "fep"));
        assertEquals(12, SdkUtils.getLongPref(app, "interval", 0));
    }

    @Test
    public void aMatchingEventShowsTheCampaignOnceAndTapAndCloseAct() throws Exception {
        qg = TestSdk.start(app, "app-show");
        fetch(new JSONArray().put(campaign(1, 1)));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        qg.logEvent("viewed", new JSONObject().put("price", 5));
        // 5 fails price > 10, so nothing shows; 50 passes and the campaign is displayed.
        assertNull("price 5 does not meet price > 10", shownOn(activity));
        qg.logEvent("viewed", new JSONObject().put("price", 50));
        InAppView view = shownOn(activity);
        assertNotNull(view);
        // The tags mark the three sections of the fb_push_card; expanded is true, so all three are
        // built.
        assertNotNull(view.findViewWithTag("hero"));
        assertNotNull(view.findViewWithTag("body"));
        assertNotNull(view.findViewWithTag("actions"));
        assertEquals(1, count("qg_inapp_displayed"));

        // A tap on the content logs one click and starts an activity for the deep link.
        view.contentView.performClick();
        assertEquals(1, count("qg_inapp_clicked"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("example://sale", opened.getDataString());

        ((ViewGroup) ((ViewGroup) view.contentView).getChildAt(0)).getChildAt(1).performClick();
        // The click above hit the close control, the second child of the content's first inner
        // group; closing hides the view, logs one close and marks the stored campaign
        // closePermanent, so the next matching event shows nothing.
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(1, count("qg_inapp_closed"));
        assertTrue(new JSONObject(SdkUtils.getString(app, "campaignIdentifier")).getJSONObject("1").getBoolean("closePermanent"));
        qg.logEvent("viewed", new JSONObject().put("price", 50));
        assertNull(shownOn(activity));
    }

    @Test
    public void anOpenInAppFollowsTheUserCollapsedAndHiddenActivitiesGetNone() throws Exception {
        qg = TestSdk.start(app, "app-follow");
        fetch(new JSONArray().put(campaign(1, 1)));
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        qg.logEvent("viewed", new JSONObject().put("price", 50));
        assertNotNull(shownOn(first.get()));

        // Pausing the first activity and opening another moves the open in-app to the new one,
        // collapsed to its hero section, with no second displayed event.
        first.pause();
        Activity second = Robolectric.buildActivity(OtherActivity.class).setup().get();
        InAppView moved = shownOn(second);
        assertNotNull(moved);
        assertNull("collapsed: hero only", moved.findViewWithTag("body"));
        assertEquals(1, count("qg_inapp_displayed"));

        // After hideInApp, a newly started activity gets no in-app even though one was open.
        qg.hideInApp(second);
        Activity third = Robolectric.buildActivity(OtherActivity.class).setup().get();
        assertNull(shownOn(third));
        first.stop().destroy();
        // Destroying the first activity removes it from activityStates, so the manager keeps no
        // entry for it.
        assertFalse("a destroyed activity is let go", InAppManager.getInstance(app).activityStates.containsKey(first.get()));
    }

    @Test
    public void theReactNativeStartWithoutInAppIgnoresTheInAppCalls() throws Exception {
        // The React Native start leaves in-app off, so setInAppCurrActivity and hideInApp are
        // called without effect and no view appears.
        QG.initializeSdkForRN(app, "app-rn");
        qg = TestSdk.started(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QG.setInAppCurrActivity(activity);
        qg.hideInApp(activity);
        qg.logEvent("viewed", new JSONObject().put("price", 50));
        assertNull(shownOn(activity));
    }

    @Test
    public void setInAppCurrActivityCatchesUpAnActivityStartedBeforeTheSdk() throws Exception {
        // This activity exists before initializeInApp, so the in-app layer never saw it start; the
        // first matching event shows nothing until setInAppCurrActivity hands it over.
        Activity early = Robolectric.buildActivity(Activity.class).setup().get();
        QG.initializeInApp(app);
        qg = TestSdk.start(app, "app-early");
        fetch(new JSONArray().put(campaign(1, 1)));
        qg.logEvent("viewed", new JSONObject().put("price", 50));
        assertNull(shownOn(early));
        QG.setInAppCurrActivity(early);
        qg.logEvent("viewed", new JSONObject().put("price", 50));
        assertNotNull(shownOn(early));
    }

    private JSONObject match(InAppManager manager, String event, JSONObject props) throws Exception {
        // getMatchingCampaign is private, so it is reached by reflection; the tests read its
        // result as the campaign to show, or null.
        Method method = InAppManager.class.getDeclaredMethod("getMatchingCampaign", String.class, JSONObject.class);
        method.setAccessible(true);
        return (JSONObject) method.invoke(manager, event, props);
    }

    private JSONObject only(InAppManager manager, JSONObject campaign) throws Exception {
        // Replaces the static campaigns map with an empty one so the campaign added next is the
        // only candidate.
        TestSdk.set(InAppManager.class, "campaigns", new JSONObject());
        manager.addCampaign(campaign);
        return match(manager, "viewed", new JSONObject().put("price", 50));
    }

    @Test
    public void displayLimitsAndTheLiveWindowAreApplied() throws Exception {
        InAppManager manager = InAppManager.getInstance(app);
        long now = System.currentTimeMillis();
        assertNotNull(only(manager, campaign(1, 1)));
        // startTime is in seconds, hence now / 1000; a start 100 seconds from now is not live yet.
        assertNull(only(manager, campaign(1, 1).put("startTime", now / 1000 + 100)));
        // showOnce together with shown excludes the campaign.
        JSONObject shownTwice = campaign(1, 1).put("showOnce", true).put("shown", true);
        TestSdk.set(InAppManager.class, "campaigns", new JSONObject().put("1", shownTwice));
        assertNull(match(manager, "viewed", new JSONObject().put("price", 50)));
        shownTwice.put("showOnce", false).put("maxNumTimesToShow", 2);
        // Two displays, 600000 and 500000 ms ago (10 and about 8.3 minutes), already reach
        // maxNumTimesToShow 2.
        shownTwice.put("displayHistory", new JSONArray().put(now - 600000).put(now - 500000));
        assertNull(match(manager, "viewed", new JSONObject().put("price", 50)));
        // The cap of 3 would allow a third display, but msgInterval 10 has not passed since the
        // display 8.3 minutes ago.
        shownTwice.put("maxNumTimesToShow", 3).put("msgInterval", 10);
        assertNull("shown 8 minutes ago, interval 10", match(manager, "viewed", new JSONObject().put("price", 50)));
        // 36000 minutes is 36000 / 60 / 24 = 25 days.
        shownTwice.put("msgInterval", 36000);
        assertNull("25 days between displays", match(manager, "viewed", new JSONObject().put("price", 50)));
        // msgInterval 5 has passed, but frequency 2 per cycle of 1 day is used up by the two
        // displays within that day.
        shownTwice.put("msgInterval", 5).put("frequency", 2).put("cycle", 1);
        assertNull("twice within the day's cycle", match(manager, "viewed", new JSONObject().put("price", 50)));
        // Moving the older display 3 days back leaves one display in the current day, 10 minutes
        // ago, so cap, interval and frequency all pass.
        shownTwice.put("displayHistory", new JSONArray().put(now - 3 * 86400000L).put(now - 600000));
        assertNotNull(match(manager, "viewed", new JSONObject().put("price", 50)));
    }

    @Test
    public void conditionsCompareByTypeAndOperator() throws Exception {
        InAppManager manager = InAppManager.getInstance(app);
        // Each row is operator, campaign value, event value and expected match: contains and
        // equals ignore case for strings, an int never equals a double, >= and < compare numbers
        // across types, and a string never equals a number; the group operator is given as AND in
        // upper case.
        Object[][] cases = {
                {"contains", "Sale", "Big SALE", true}, {"not cont", "sale", "Big SALE", false},
                {"equals", "sale", "SALE", true}, {"!=", "a", "b", true},
                {"equals", 5, 5.0, false}, {">=", 5.0, 5, true}, {"<", 3L, 2, true},
                {"equals", true, true, true}, {"!=", true, false, true}, {"equals", "5", 5, false},
        };
        for (Object[] c : cases) {
            JSONObject when = new JSONObject().put("eventName", "e").put("operator", "AND")
                    .put("conditions", new JSONArray().put(new JSONObject().put("param", "p").put("op", c[0]).put("value", c[1])));
            JSONObject camp = campaign(1, 1).put("whenCond", when);
            TestSdk.set(InAppManager.class, "campaigns", new JSONObject().put("1", camp));
            // The row itself is the assertion message, so a failure names the case.
            assertEquals(java.util.Arrays.toString(c), c[3], match(manager, "e", new JSONObject().put("p", c[2])) != null);
        }
        // Only a is sent, so or matches and and does not.
        JSONArray two = new JSONArray().put(new JSONObject().put("param", "a").put("op", "exists"))
                .put(new JSONObject().put("param", "b").put("op", "exists"));
        for (String op : new String[]{"and", "or"}) {
            JSONObject camp = campaign(1, 1).put("whenCond", new JSONObject().put("eventName", "e").put("operator", op).put("conditions", two));
            TestSdk.set(InAppManager.class, "campaigns", new JSONObject().put("1", camp));
            assertEquals(op, op.equals("or"), match(manager, "e", new JSONObject().put("a", 1)) != null);
        }
    }

    @Test
    public void anOlderMessageNoIsIgnoredAndDaysCountFromLocalMidnight() throws Exception {
        InAppManager manager = InAppManager.getInstance(app);
        TestSdk.set(InAppManager.class, "campaigns", new JSONObject());
        manager.addCampaign(campaign(1, 5).put("deepLink", "example://new"));
        manager.addCampaign(campaign(1, 4).put("deepLink", "example://old"));
        assertEquals("example://new", match(manager, "viewed", new JSONObject().put("price", 50)).getString("deepLink"));

        // 11 PM on one day to 1 AM two days later is 26 hours but crosses two local midnights, so
        // daysBetween gives 2 rather than 1.
        java.util.Calendar start = java.util.Calendar.getInstance();
        start.set(2026, 0, 1, 23, 0, 0);
        java.util.Calendar end = java.util.Calendar.getInstance();
        end.set(2026, 0, 3, 1, 0, 0);
        assertEquals(2, manager.daysBetween(start.getTimeInMillis(), end.getTimeInMillis()));
    }
}
