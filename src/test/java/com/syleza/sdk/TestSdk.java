package com.syleza.sdk;

import com.syleza.stubs.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;

import org.json.JSONArray;

/**
 * Test helper: the SDK keeps its state in statics, which outlive one test in Robolectric's
 * sandbox; this puts them back as a fresh process has them.
 */
public final class TestSdk {
    private static final Thread.UncaughtExceptionHandler ORIGINAL_HANDLER = Thread.getDefaultUncaughtExceptionHandler();
    /** The AIDeal key that the stand-in socket.io server has a namespace for. */
    public static final String AID_KEY = "aid-key";
    private static StubServer server;
    private static File data;

    /** The stand-in servers, started once, serving this run's own data folder; cleared of what they received. */
    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            data = Files.createTempDirectory("stub-data").toFile();
            new File(data, "visitor-fleet.example/" + AID_KEY).mkdirs();
            server = StubServer.start(data);
        }
        server.clear();
        return server;
    }

    /** Runs the main looper while waiting up to 10 s for the servers to receive what of host. */
    public static StubServer.Received await(String host, String what) throws Exception {
        return await(r -> r.host.equals(host) && r.what.equals(what));
    }

    public static StubServer.Received await(java.util.function.Predicate<StubServer.Received> match) throws Exception {
        for (int i = 0; i < 200; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            StubServer.Received received = server.await(match, 50);
            if (received != null) {
                return received;
            }
        }
        return null;
    }

    /** Runs the main looper until done holds, 10 s at most. */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Serves content at https://hostPath from now on; null content removes it. */
    public static void serve(String hostPath, String content) throws Exception {
        File file = new File(data, hostPath);
        file.getParentFile().mkdirs();
        if (content == null) {
            file.delete();
        } else {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void reset() throws Exception {
        if (SdkUtils.scheduledFuture != null) {
            SdkUtils.scheduledFuture.cancel(false);
            SdkUtils.scheduledFuture = null;
        }
        set(QG.class, "qg", null);
        set(QG.class, "inApp", null);
        QG.trackLocn = true;
        set(InAppManager.class, "instance", null);
        set(InAppManager.class, "campaigns", null);
        for (String name : new String[]{"hiddenActivities", "shownNotificationIds", "displayedNotificationIds"}) {
            ((Collection<?>) get(InAppManager.class, name)).clear();
        }
        AiqInbox.inboxes.clear();
        AiqInbox.recordLimit = 100;
        set(com.google.firebase.FirebaseApp.class, "instance", null);
        Class<?> aideal = Class.forName("com.syleza.sdk.aideal.AIDTracker");
        set(aideal, "INSTANCE", null);
        for (String name : new String[]{"CacheStorage", "AidSocketConnection", "CampaignPlayerManager", "RequestManager", "TimeProvider"}) {
            set(Class.forName("com.syleza.sdk.aideal." + name), "instance", null);
        }
        set(Class.forName("com.syleza.sdk.aideal.CampaignBadgeView"), "badgeX", 0f);
        set(Class.forName("com.syleza.sdk.aideal.CampaignBadgeView"), "badgeY", 0f);
        Thread.setDefaultUncaughtExceptionHandler(ORIGINAL_HANDLER);
        ((java.util.Map<?, ?>) get(androidx.core.app.JobIntentService.class, "sClassWorkEnqueuer")).clear();
        QueuedWorkShadow.work.clear();
    }

    /**
     * Starts the SDK as an app does and waits for its delayed start (app_launched); the 15 s
     * sender is stopped so that a test decides when a batch goes.
     */
    public static QG start(android.app.Application app, String appId) throws Exception {
        QG.initializeSdk(app, appId);
        return started(app);
    }

    /** Waits for the delayed start of an SDK that was just initialized, and stops the 15 s sender. */
    public static QG started(android.content.Context app) throws Exception {
        QG qg = QG.getInstance(app);
        for (int i = 0; i < 100 && !hasEvent((JSONArray) field(qg, "cachedEvents"), "app_launched"); i++) {
            Thread.sleep(50);
        }
        SdkUtils.scheduledFuture.cancel(false);
        return qg;
    }

    /** Flushes and waits for the data point to arrive and its answer to be handled. */
    public static org.json.JSONObject flush(QG qg) throws Exception {
        idleUntil(TestSdk::noRequestInFlight);
        server.clear();
        qg.flush();
        StubServer.Received post = await("api.syleza.example", "POST");
        idleUntil(TestSdk::noRequestInFlight);
        return post == null ? null : new org.json.JSONObject(post.body);
    }

    private static boolean noRequestInFlight() {
        try {
            return !(Boolean) get(QG.class, "requestInFlight");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** The events that QG holds for its next batch, as onStop() saves them. */
    public static JSONArray savedEvents(android.content.Context context) throws Exception {
        QG.getInstance(context).onStop();
        return new JSONArray(SdkUtils.getStringPref(context, "eventsAsString", "[]"));
    }

    public static boolean hasEvent(JSONArray events, String name) {
        return event(events, name) != null;
    }

    /** The first event of that name, or null. */
    public static org.json.JSONObject event(JSONArray events, String name) {
        for (int i = 0; events != null && i < events.length(); i++) {
            if (name.equals(events.optJSONObject(i).optString("eventName"))) {
                return events.optJSONObject(i);
            }
        }
        return null;
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
