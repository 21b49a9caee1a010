/*
 * The example app's Application: starts both parts of the SDK, as an app does in onCreate().
 */
package com.syleza.example;

import android.app.Application;

import com.syleza.sdk.QG;
import com.syleza.sdk.aideal.AID;

import java.net.URISyntaxException;

public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        QG.initializeSdk(this, "example-app");
        try {
            AID.initSDK(this, "example-key");
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
