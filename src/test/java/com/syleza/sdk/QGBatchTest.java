package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syleza.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QGBatchTest {
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        server = TestSdk.server();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void eventsAndProfileReachTheServerInOneDataPoint() throws Exception {
        QG.initializeSdk(app, "app-batch");
        QG qg = QG.getInstance(app);
        qg.logEvent("product_viewed", new JSONObject().put("id", 7).put("name", "shoe"));
        qg.setName("Ada");
        qg.setCity("Paris");
        qg.flush();

        StubServer.Received post = server.await("api.syleza.example", "POST", 10000);
        assertNotNull(post);
        JSONObject dataPoint = new JSONObject(post.body);
        assertEquals("Ada", dataPoint.getJSONObject("profiles").getString("name"));
        assertTrue(dataPoint.getJSONArray("events").toString().contains("product_viewed"));
    }
}
