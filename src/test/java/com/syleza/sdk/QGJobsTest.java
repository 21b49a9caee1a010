/*
 * Robolectric tests of the SDK's inbox, recommendation, web-bridge, account-email and crash-report
 * paths, run against the stub servers that TestSdk serves from a temporary data folder. setUp runs
 * before each test and resets the SDK's static state, then clears what the servers received. Each
 * test starts the SDK with its own app id and writes the responses it needs with TestSdk.serve. It
 * then checks either the callback results or the requests the servers recorded. Results are
 * delivered through the main looper, so the helpers either idle the looper or block on a queue
 * while they wait.
 */
package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.syleza.stubs.StubServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QGJobsTest {
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Reset must run first, because an earlier test in the same sandbox can leave statics
        // behind, such as the SDK instance and the default crash handler.
        TestSdk.reset();
        server = TestSdk.server();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The inbox test passes createdAt values out of array order (1, 3, 2), so keeping the newest
     * messages depends on createdAt rather than on position.
     */
    private static String message(String id, String status, long createdAt) throws Exception {
        return new JSONObject().put("id", id).put("status", status).put("createdAt", createdAt).toString();
    }

    private Boolean fetchInbox() throws Exception {
        // The callback writes into a one-slot array because a lambda cannot assign a local.
        // idleUntil runs the looper until the slot is set or 10 s pass, so the method returns null
        // if the callback never ran.
        Boolean[] result = new Boolean[1];
        QG.fetchInboxMessages(app, success -> result[0] = success);
        TestSdk.idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void inboxKeepsTheNewestMessagesFiltersByStatusAndSurvivesARestart() throws Exception {
        TestSdk.start(app, "app-inbox");
        TestSdk.serve("api.syleza.example/v1/inbox", "{\"messages\":[" + message("old", "UNREAD", 1) + ","
                + message("new", "READ", 3) + "," + message("mid", "unread", 2) + "]}");
        // With a limit of 2, the assertions expect the three messages to shrink to the two newest,
        // new and mid. Only mid then matches the first flag on its own, even though its status is
        // lower case, and the old UNREAD message is gone.
        QG.updateInboxRecordLimit(2);
        assertTrue(fetchInbox());
        assertEquals(2, QG.getInboxes(true, true, true).length);
        AiqInbox[] unread = QG.getInboxes(true, false, false);
        assertEquals(1, unread.length);
        assertEquals("mid", unread[0].getMessage().getString("id"));
        assertEquals(0, QG.getInboxes(false, false, true).length);

        // Deleting the served file makes the next fetch fail. The callback then reports false, and
        // the two stored messages are expected to stay.
        TestSdk.serve("api.syleza.example/v1/inbox", null);
        assertFalse(fetchInbox());
        assertEquals(2, QG.getInboxes(true, true, true).length);

        // reset clears the in-memory inbox list, so finding new after the restart shows the
        // messages were read back from what the SDK saved.
        TestSdk.reset();
        TestSdk.start(app, "app-inbox");
        assertEquals("new", QG.getInboxes(false, true, false)[0].getMessage().getString("id"));
    }

    private JSONArray recommend(java.util.function.Consumer<Completion> call) throws Exception {
        // The capacity-one queue holds the single callback result. poll waits up to 10 s and
        // returns null if nothing arrives. A second callback would make add throw, because the
        // queue is already full.
        BlockingQueue<JSONArray> items = new ArrayBlockingQueue<>(1);
        call.accept(items::add);
        return items.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void recommendationsComeFromTheScenarioAndModelServers() throws Exception {
        QG qg = TestSdk.start(app, "app-rec");
        TestSdk.serve("scenario.recommend.example/appid/app-rec/rec/2/sce/top", "{\"items\":[{\"id\":\"p1\"}]}");
        TestSdk.serve("dync.recommend.example/w/aq_app-rec/r", "{\"value\":[{\"id\":\"a\",\"category\":\"Shoes > Running\"},"
                + "{\"id\":\"b\",\"category\":\"Shoes\"},{\"id\":\"c\",\"category\":\"Running\"}]}");

        JSONObject query = new JSONObject().put("size", 3);
        JSONArray items = recommend(c -> qg.getRecommendationWithScenarioId("top", query, c));
        assertEquals("p1", items.getJSONObject(0).getString("id"));
        String path = server.await("scenario.recommend.example", "GET", 0).path;
        // The user id and the query's size are expected as parameters of the GET path.
        assertTrue(path, path.contains("uid=" + SdkUtils.getUserId(app)) && path.contains("size=3"));
        // An empty scenario id, and one with nothing served for it, both give an empty array
        // rather than null.
        assertEquals(0, recommend(c -> qg.getRecommendationWithScenarioId("", null, c)).length());
        assertEquals(0, recommend(c -> qg.getRecommendationWithScenarioId("unknown", null, c)).length());

        assertEquals(3, recommend(qg::getRecommendationForModelUserToProduct).length());
        // Each row holds three category filter values and the only id expected back. Row two
        // expects b alone, although a's category also starts with Shoes. Row three expects c
        // alone, although a's category also contains Running.
        String[][] filters = {{"Shoes", null, "Running", "a"}, {"Shoes", "", null, "b"}, {null, null, "Running", "c"}};
        for (String[] f : filters) {
            JSONArray value = recommend(c -> qg.getRecommendationForModelUserToProductWithFilter(f[0], f[1], f[2], c));
            assertEquals(1, value.length());
            assertEquals(f[3], value.getJSONObject(0).getString("id"));
        }
    }

    @Test
    public void theWebBridgeLogsEventsAndProfileFields() throws Exception {
        QG qg = TestSdk.start(app, "app-web");
        WebView webView = new WebView(app);
        qg.addJavaScriptInterface(webView);
        // The bridge is expected under the name aiqMobileSdk, which the WebView shadow hands back.
        JavascriptBridge bridge = (JavascriptBridge) shadowOf(webView).getJavascriptInterface("aiqMobileSdk");
        assertEquals(SdkUtils.getSdkVersion(), bridge.getVersion());
        assertEquals("android", bridge.getPlatform());
        // Only the first two events are expected in the batch. The one whose vts is a string is
        // left out entirely, and the non-JSON call must not throw.
        bridge.logEvent("{\"eventName\":\"web_view\",\"parameters\":{\"page\":\"home\"}}");
        bridge.logEvent("{\"eventName\":\"web_buy\",\"vts\":12.5}");
        bridge.logEvent("{\"eventName\":\"web_bad\",\"vts\":\"x\"}");
        bridge.logEvent("not json");
        bridge.setCustomKey("{\"key\":\"plan\",\"value\":\"pro\"}");

        JSONObject dataPoint = TestSdk.flush(qg);
        String events = dataPoint.getJSONArray("events").toString();
        assertTrue(events.contains("\"page\":\"home\""));
        assertTrue(events.contains("\"vts\":12.5"));
        assertFalse(events.contains("web_bad"));
        assertEquals("pro", dataPoint.getJSONObject("profiles").getString("plan"));
    }

    @Test
    public void theEmailActivityLogsDistinctAccountEmailsOnceGranted() throws Exception {
        TestSdk.start(app, "app-mail");
        // This is cleared after start, so the size check below counts only the work the email
        // activity queues.
        QueuedWorkShadow.work.clear();
        for (String name : new String[]{"a@example.org", "a@example.org", "b@example.org", "not-an-email"}) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(name, name.contains("@") && name.startsWith("a") ? "com.google" : "other"));
        }
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        QGEmailActivity denied = Robolectric.buildActivity(QGEmailActivity.class).create().get();
        denied.onRequestPermissionsResult(654321, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertEquals(0, QueuedWorkShadow.work.size());

        QGEmailActivity granted = Robolectric.buildActivity(QGEmailActivity.class).create().get();
        granted.onRequestPermissionsResult(654321, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(granted.isFinishing());
        // The queued work is run on the service by hand, and that work posts the profiles.
        QueuedWorkShadow.run(app, null);
        JSONObject profiles = new JSONObject(TestSdk.await("api.syleza.example", "POST").body).getJSONObject("profiles");
        // The duplicate address is logged once and the name without @ not at all. The second
        // distinct address is expected under qgEmail2, with no qgEmail1 key.
        assertEquals("a@example.org", profiles.getString("qgEmail"));
        assertEquals("b@example.org", profiles.getString("qgEmail2"));
        assertFalse(profiles.has("qgEmail1"));
    }

    @Test
    public void sdkCrashesAreReportedAndEveryCrashIsHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        boolean[] reportedFirst = new boolean[1];
        // This handler is installed before start, and the SDK's handler is expected to hand
        // crashes on to it. reportedFirst records whether a report had already reached the server
        // when the crash was handed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            handedOn[0] = e;
            reportedFirst[0] = server.received().stream().anyMatch(r -> r.host.equals("api.rollbar.com"));
        });
        TestSdk.start(app, "app-crash");
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        RuntimeException other = new RuntimeException("elsewhere");
        // This exception's only stack frame lies outside the SDK package. It is still handed on,
        // but the last assertion expects no report of it within 500 ms.
        other.setStackTrace(new StackTraceElement[]{new StackTraceElement("org.example.App", "run", "App.java", 1)});
        handler.uncaughtException(Thread.currentThread(), other);
        assertSame(other, handedOn[0]);
        // Created here inside the SDK package, this exception is the one expected to be reported.
        RuntimeException ours = new RuntimeException("in the sdk");
        handler.uncaughtException(Thread.currentThread(), ours);
        assertSame(ours, handedOn[0]);
        assertTrue("the report is sent before the crash is handed on", reportedFirst[0]);

        StubServer.Received report = TestSdk.await("api.rollbar.com", "POST");
        assertNotNull(report);
        // The report goes to the crash-report host's item endpoint and carries both the exception
        // message and the app id the SDK started with.
        assertEquals("/api/1/item/", report.path);
        JSONObject data = new JSONObject(report.body).getJSONObject("data");
        assertTrue(data.getJSONObject("body").getJSONObject("message").getString("body").contains("in the sdk"));
        assertEquals("app-crash", data.getJSONObject("body").getJSONObject("custom").getString("app_id"));
        assertNull(server.await(r -> r.body.contains("elsewhere"), 500));
    }
}
