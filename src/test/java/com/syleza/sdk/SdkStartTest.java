/*
 * Checks that initializing the SDK stores the app id, sets the static instance and queues both
 * launch events. Static state is reset before each test.
 */
package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
    }

    @Test
    public void initializeSdkSavesTheAppIdAndQueuesAppLaunched() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QG.initializeSdk(app, "app-start");

        assertEquals("app-start", AccountUtils.getAccountId(app));
        assertNotNull(TestSdk.get(QG.class, "qg"));
        JSONArray events = new JSONArray();
        // The launch events are queued after a delay, so the saved events are polled every 100 ms
        // for up to 5 s. savedEvents calls onStop first so that they are written.
        for (int i = 0; i < 50 && !TestSdk.hasEvent(events, "app_launched"); i++) {
            Thread.sleep(100);
            events = TestSdk.savedEvents(app);
        }
        assertTrue(events.toString(), TestSdk.hasEvent(events, "app_launched"));
        assertTrue(TestSdk.hasEvent(events, "first_app_launched"));
    }
}
