/*
 * Stand-in for the FCM client's FirebaseInstanceId (the real one needs Google Play services and
 * Google's servers): the push token is made once per install and kept in the app's preferences.
 */
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("fcm_stand_in", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":stand-in";
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
