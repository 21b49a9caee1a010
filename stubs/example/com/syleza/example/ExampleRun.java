/*
 * Runs the example app under Robolectric, as Android would, against the stand-in servers with
 * stubs/data, and prints what the servers received. README: mvn -B test-compile exec:exec@example
 */
package com.syleza.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syleza.stubs.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        try (StubServer server = StubServer.start(new File("stubs/data"))) {
            Robolectric.buildActivity(ExampleActivity.class).setup();
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end && (server.await(r -> r.what.equals("POST"), 0) == null
                    || server.await(r -> r.what.equals("campaign_receive"), 0) == null)) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            System.out.println("The stand-in servers received:");
            for (StubServer.Received received : server.received()) {
                System.out.println("  " + received);
            }
        }
    }
}
