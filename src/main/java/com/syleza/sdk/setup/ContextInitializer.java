package com.syleza.sdk.setup;

import android.content.Context;

/**
 * Keeps the application context for the SDK helpers that are called without one.
 */
public class ContextInitializer {
    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return applicationContext;
    }
}
