package com.syleza.sdk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shown push messages that the app asked to keep, oldest first, as a JSON array in the
 * preferences.
 */
class NotificationStore {
    private static final String KEY = "storedNotifications";

    static synchronized JSONArray getAll(Context context) {
        try {
            return new JSONArray(SdkUtils.getStringPref(context, KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    static String getAsString(Context context) {
        return getAll(context).toString();
    }

    /**
     * Keeps the message while storage is enabled, dropping the oldest past maxNumStoredNotifications.
     */
    static synchronized void add(Context context, JSONObject message) {
        if (!SdkUtils.getBoolean(context, "pushNotificationStorageEnabled", false)) {
            return;
        }
        long max = SdkUtils.getLongPref(context, "maxNumStoredNotifications", 10);
        JSONArray stored = getAll(context);
        stored.put(message);
        while (stored.length() > max) {
            stored.remove(0);
        }
        SdkUtils.savePref(KEY, stored.toString(), context);
    }

    static synchronized void removeAt(Context context, int index) {
        JSONArray stored = getAll(context);
        stored.remove(index);
        SdkUtils.savePref(KEY, stored.toString(), context);
    }

    static synchronized void clear(Context context) {
        SdkUtils.savePref(KEY, "[]", context);
    }
}
