/*
 * Robolectric tests of event logging: each test starts the SDK, logs events or profile values,
 * then reads the JSON data point that TestSdk.flush or TestSdk.await captures at the server. They
 * cover the start sequence and its headers, every logEvent form and profile setter, the dropping
 * of events that break naming and parameter rules, the 100-event cache, keeping data after a
 * failed send, notification attribution windows, and tracker and location settings. setUp serves
 * the data-point status endpoint, which the retry test later switches to 503 and 404.
 */
package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QGEventsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        TestSdk.server();
        TestSdk.serve("api.syleza.example/v1/data-point.status", null);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Looks up the event with that name in the data point's events array; the tests treat null as
     * absent.
     */
    private static JSONObject event(JSONObject dataPoint, String name) {
        return TestSdk.event(dataPoint.optJSONArray("events"), name);
    }

    @Test
    public void startSendsLaunchUserDetailsAndTokenThroughTheScheduledSender() throws Exception {
        QG.initializeSdk(app, "app-start");
        // No explicit flush here: the SDK's own scheduled sender must post within the wait, as the
        // failure message says.
        com.syleza.stubs.StubServer.Received post = TestSdk.await("api.syleza.example", "POST");
        assertNotNull("the 15 s sender posted nothing", post);
        JSONObject dataPoint = new JSONObject(post.body);
        // The appsecret header must be the SHA-256 of the app key as 64 lowercase hex digits;
        // %064x keeps leading zeros.
        byte[] sha = java.security.MessageDigest.getInstance("SHA-256").digest("app-start".getBytes("UTF-8"));
        assertEquals(String.format("%064x", new java.math.BigInteger(1, sha)), post.headers.get("appsecret"));
        assertEquals(app.getPackageName(), post.headers.get("package-name"));
        assertNotNull(event(dataPoint, "app_launched"));
        assertNotNull(event(dataPoint, "first_app_launched"));
        JSONObject details = dataPoint.getJSONObject("user_details");
        assertTrue(details.has("model") && details.has("sdkVersion") && details.has("timeZone"));
        // gcmId must be non-empty, so the token is in place before the first send.
        assertTrue(details.getString("gcmId").length() > 0);
    }

    @Test
    public void everyLogEventFormAndProfileSetterReachTheDataPoint() throws Exception {
        QG qg = TestSdk.start(app, "app-events");
        qg.logEvent("plain");
        qg.logEvent("with_params", new JSONObject().put("id", 7).put("ok", true));
        qg.logEvent("valued", 9.5);
        qg.logEvent("priced", 20, "EUR");
        JSONObject order = new JSONObject().put("total", 30)
                .put("items", new JSONArray().put(new JSONObject().put("sku", "a")).put(new JSONObject().put("sku", "b")));
        // The items array splits the order into one qg_cvt_order event per item, 2 here; in the
        // next call line_item names that event instead, and its single item carries sku c.
        qg.logEvent("order", order, 30.0, "USD", null, true);
        qg.logEvent("order2", new JSONObject().put("items", new JSONArray().put(new JSONObject().put("sku", "c"))), null, null, "line_item", true);
        qg.setName("Ada");
        qg.setFirstName("Ada");
        qg.setLastName("Lovelace");
        qg.setEmail("ada@example.org");
        qg.setCity("London");
        qg.setPhoneNumber("123");
        qg.setUserId("u-1");
        qg.setDayOfBirth(10);
        qg.setMonthOfBirth(12);
        qg.setYearOfBirth(1815);
        qg.setUtmSource("news");
        qg.setCustomUserParameter("tier", "gold");

        // Each setter adds its own key to profiles, with names such as phoneNo and utmSource as
        // listed below; tier comes from the custom parameter.
        JSONObject dataPoint = TestSdk.flush(qg);
        assertNotNull(event(dataPoint, "plain"));
        assertEquals(7, event(dataPoint, "with_params").getJSONObject("parameters").getInt("id"));
        assertEquals(9.5, event(dataPoint, "valued").getDouble("vts"), 0);
        assertEquals("EUR", event(dataPoint, "priced").getString("vtsCurr"));
        assertEquals("USD", event(dataPoint, "order").getString("vtsCurr"));
        int subEvents = 0;
        for (int i = 0; i < dataPoint.getJSONArray("events").length(); i++) {
            if ("qg_cvt_order".equals(dataPoint.getJSONArray("events").getJSONObject(i).getString("eventName"))) {
                subEvents++;
            }
        }
        assertEquals(2, subEvents);
        assertEquals("c", event(dataPoint, "line_item").getJSONObject("parameters").getString("sku"));
        JSONObject profiles = dataPoint.getJSONObject("profiles");
        for (String key : new String[]{"name", "first_name", "last_name", "email", "city", "phoneNo", "user_id",
                "day_of_birth", "month_of_birth", "year_of_birth", "utmSource", "tier"}) {
            assertTrue(key, profiles.has(key));
        }
    }

    @Test
    public void eventsBreakingTheNameParameterOrMultiEventRulesAreDropped() throws Exception {
        QG qg = TestSdk.start(app, "app-rules");
        // has.dot is dropped for the dot, bad_param for a nested object, no_array and deep_array
        // for multi-event payloads with no items array or with an array inside an item.
        qg.logEvent("has.dot");
        // This name is 65 characters, x plus 64 digits ending in 4, and is dropped; the one below
        // is 64 characters ending in 0123 and is kept.
        qg.logEvent("x1234567890123456789012345678901234567890123456789012345678901234");
        qg.logEvent("bad_param", new JSONObject().put("nested", new JSONObject().put("a", 1)));
        qg.logEvent("no_array", new JSONObject().put("a", 1), null, null, null, true);
        qg.logEvent("deep_array", new JSONObject().put("items", new JSONArray().put(new JSONObject().put("x", new JSONArray()))), null, null, null, true);
        qg.logEvent("x123456789012345678901234567890123456789012345678901234567890123");

        JSONObject dataPoint = TestSdk.flush(qg);
        String events = dataPoint.getJSONArray("events").toString();
        // 4" and 0123" tell the two long names apart in the JSON text, since each name is followed
        // by its closing quote.
        for (String dropped : new String[]{"has.dot", "bad_param", "no_array", "deep_array", "4\""}) {
            assertFalse(dropped, events.contains(dropped));
        }
        assertTrue("a 64-character name is kept", events.contains("0123\""));
    }

    @Test
    public void anEventLoggedOnAFullCacheGoesWithTheNextBatch() throws Exception {
        QG qg = TestSdk.start(app, "app-full");
        // Fills the in-memory cache to 100; the 101st event triggers a POST of exactly those 100
        // and itself waits for the next flush.
        while (((JSONArray) TestSdk.field(qg, "cachedEvents")).length() < 100) {
            qg.logEvent("filler");
        }
        qg.logEvent("the_101st");
        assertEquals(100, new JSONObject(TestSdk.await("api.syleza.example", "POST").body).getJSONArray("events").length());
        assertNotNull(event(TestSdk.flush(qg), "the_101st"));
    }

    @Test
    public void unsentDataIsSavedOnStopAndA5xxKeepsItWhileA4xxClearsIt() throws Exception {
        QG qg = TestSdk.start(app, "app-keep");
        qg.logEvent("before_stop");
        // onStop saves the unsent event, so a fresh start after reset still sends it.
        qg.onStop();
        TestSdk.reset();
        qg = TestSdk.start(app, "app-keep");
        // The 503 answer keeps the data, so the next flush sends before_stop again with after_503;
        // that flush gets 404, which clears it, so the flush after carries only after_404.
        TestSdk.serve("api.syleza.example/v1/data-point.status", "503");
        assertNotNull(event(TestSdk.flush(qg), "before_stop"));

        qg.logEvent("after_503");
        TestSdk.serve("api.syleza.example/v1/data-point.status", "404");
        JSONObject retried = TestSdk.flush(qg);
        assertNotNull(event(retried, "before_stop"));
        assertNotNull(event(retried, "after_503"));

        qg.logEvent("after_404");
        JSONObject next = TestSdk.flush(qg);
        assertNull(event(next, "before_stop"));
        assertNotNull(event(next, "after_404"));
    }

    @Test
    public void eventsCarryTheNotificationIdsOnlyWithinTheAttributionWindows() throws Exception {
        QG qg = TestSdk.start(app, "app-attr");
        qg.setNotificationAndTime("lastNotification", 11);
        qg.setNotificationAndTime("lastClickNotification", 12);
        // Ids 11 and 12 were just set, so both fall within their windows and are attached; windows
        // of 0 keep them off the later event.
        qg.logEvent("within");
        qg.setAttributionWindow(0);
        qg.setClickAttributionWindow(0);
        qg.logEvent("after");

        JSONObject dataPoint = TestSdk.flush(qg);
        assertEquals(11, event(dataPoint, "within").getLong("notificationId"));
        assertEquals(12, event(dataPoint, "within").getLong("lastClkdNotId"));
        assertFalse(event(dataPoint, "after").has("notificationId"));
        assertFalse(event(dataPoint, "after").has("lastClkdNotId"));
    }

    @Test
    public void trackerIdAndLocationSettingsAreKept() throws Exception {
        QG qg = TestSdk.start(app, "app-settings");
        qg.enableGATrackingWithGAID("UA-1");
        // Disabling tracking leaves the tracker id as an empty string, not null.
        assertEquals("UA-1", qg.getTrackerId());
        qg.disableGATracking();
        assertEquals("", qg.getTrackerId());

        // Location needs the fine-location permission and a simulated GPS fix; fetchUserDetails
        // must run again after each change for user_details to reflect it.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        location.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(location);
        SdkUtils.fetchUserDetails(app);
        // Latitude is compared within 0.001; after disableLocationTracking the field is absent.
        assertEquals(48.85, TestSdk.flush(qg).getJSONObject("user_details").getDouble("latitude"), 0.001);
        qg.disableLocationTracking();
        SdkUtils.fetchUserDetails(app);
        assertFalse(TestSdk.flush(qg).getJSONObject("user_details").has("latitude"));
    }
}
