/*
 * Static helpers the rest of the SDK calls. They cover a log wrapper over android.util.Log and
 * typed readers and writers for the single "qg_prefs" preferences file. They also make the
 * single-thread executors lazily, hold the per-install user id and the SHA-256 app secret that
 * sign server requests, and send GET calls to the SDK server. Further helpers gather device
 * details and the push token for QG, and convert between dp and px. All state lives in static
 * fields or in the preferences, so every caller shares the same threads and values.
 */
package com.syleza.sdk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.syleza.sdk.network.ApiRequest;
import com.syleza.sdk.network.ApiResponse;
import com.syleza.sdk.setup.ContextInitializer;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers of the SDK: logging, the preferences file, time, threads, ids, the server's
 * address, device details and unit conversions.
 */
public class SdkUtils {
    static final String SERVER_URL = "https://api.syleza.example";
    private static final String PREFS_NAME = "qg_prefs";
    private static final String SDK_VERSION = "1.0.0";
    static ScheduledFuture<?> scheduledFuture;
    /**
     * The scheduler and the executor are each made on first use by their synchronized getters;
     * each has one thread, so its tasks run one at a time in the order given.
     */
    private static ScheduledExecutorService scheduler;
    private static ExecutorService executor;

    /**
     * Formats only when there are arguments; a format that does not fit them is logged as it is.
     */
    public static void log(LogLevel level, String tag, String format, Object... args) {
        String message = format;
        // With no arguments the format is never parsed, so a message such as "100%" is logged as
        // written.
        if (args != null && args.length > 0) {
            try {
                message = String.format(Locale.US, format, args);
            } catch (IllegalFormatException e) {
                message = format;
            }
        }
        // DEVELOPER_ERRORS goes to Log.e, SETTINGS to Log.i, and DEBUG to Log.d.
        switch (level) {
            case DEVELOPER_ERRORS:
                Log.e(tag, message);
                break;
            case SETTINGS:
                Log.i(tag, message);
                break;
            default:
                Log.d(tag, message);
        }
    }

    static SharedPreferences getPrefs(Context context) {
        // Every key of the SDK lives in this one private file, so a key name means the same value
        // wherever it is read.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static void savePref(String key, boolean value, Context context) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // right after this call already sees the new value.
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    static void savePref(String key, String value, Context context) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * A key must be read with the type it was saved with, or the preferences throw
     * ClassCastException; a long such as "interval" needs getLongPref.
     */
    static void savePref(String key, long value, Context context) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    static String getStringPref(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    static long getLongPref(Context context, String key, long defaultValue) {
        return getPrefs(context).getLong(key, defaultValue);
    }

    static String getString(Context context, String key) {
        // A missing key reads as the empty string, never null.
        return getStringPref(context, key, "");
    }

    static void putString(String key, String value, Context context) {
        savePref(key, value, context);
    }

    static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    static void putBoolean(String key, boolean value, Context context) {
        savePref(key, value, context);
    }

    /**
     * @return the current time in seconds
     */
    static long getCurrentTime() {
        // Integer division drops the milliseconds: 12999 ms gives 12.
        return System.currentTimeMillis() / 1000;
    }

    static synchronized ScheduledExecutorService getScheduler() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        return scheduler;
    }

    static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * Only strings, numbers and booleans pass; null, JSONObject.NULL, arrays and nested objects
     * are refused.
     */
    static boolean isValidParamValue(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean;
    }

    static boolean isLoggableValue(Object value) {
        return isValidParamValue(value);
    }

    /**
     * A random id made on the first call of this install and kept in the preferences.
     */
    static synchronized Long getUserId(Context context) {
        // 0 stands for no id yet; the lock keeps two threads from each making and saving a
        // different id.
        long userId = getLongPref(context, "userId", 0);
        if (userId == 0) {
            // Masking with Long.MAX_VALUE clears the sign bit, so the id is never negative.
            userId = new SecureRandom().nextLong() & Long.MAX_VALUE;
            savePref("userId", userId, context);
        }
        return userId;
    }

    /**
     * @return the hex SHA-256 of the app id, sent with the "algorithm: SHA256" header
     */
    static String getAppSecret(String appId) {
        try {
            // String.valueOf turns a null appId into the text "null" before hashing.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(appId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints each byte as two unsigned hex digits, so -1 becomes ff and the
                // result is 64 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the URL that data points are posted to
     */
    static String getBaseUrl() {
        return SERVER_URL + "/v1/data-point";
    }

    /**
     * GETs a path of the SDK server for this app and user, signed as the data points are.
     */
    static ApiResponse getFromServer(Context context, String path, String appId) {
        // getUserId creates the id on first use, so the first request of an install also fixes its
        // user id.
        return ApiRequest.create(SERVER_URL + path + "?appId=" + appId + "&userId=" + getUserId(context))
                .setHeader("appSecret", getAppSecret(appId))
                .setHeader("algorithm", "SHA256")
                .execute();
    }

    /**
     * Gathers this device's and app's details and hands them to QG as user details. The last known
     * location is added only while location tracking is on and the app holds the permission.
     */
    static void fetchUserDetails(Context context) {
        JSONObject details = new JSONObject();
        try {
            details.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            details.put("osVersion", Build.VERSION.RELEASE);
            details.put("sdkInt", Build.VERSION.SDK_INT);
            details.put("sdkVersion", SDK_VERSION);
            details.put("locale", Locale.getDefault().toString());
            details.put("timeZone", TimeZone.getDefault().getID());
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                details.put("appVersion", info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                log(LogLevel.DEBUG, "QG", "no package info: %s", e);
            }
            // trackLocn is checked first, so with tracking off the permissions are not even
            // queried.
            Location location = QG.trackLocn ? getLastLocation(context) : null;
            if (location != null) {
                details.put("latitude", location.getLatitude());
                details.put("longitude", location.getLongitude());
            }
        } catch (JSONException e) {
            log(LogLevel.DEBUG, "QG", "JSONException in fetching user details");
        }
        // The details are sent even when a JSONException stopped the puts partway; whatever was
        // added before that still goes out.
        QG.getInstance(context).logUserDetails(details);
    }

    private static Location getLastLocation(Context context) {
        // Either the fine or the coarse location permission is enough.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Only enabled providers are asked, and the fix with the latest getTime wins: a network
        // fix at 12000 ms beats a GPS fix at 10000 ms. The result is null when no provider has a
        // fix.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Gets this install's push token from the FCM client and logs it as user detail gcmId.
     */
    static void registerFcmId(Context context) {
        // The default FirebaseApp must exist before FirebaseInstanceId.getInstance is called.
        FirebaseApp.initializeApp(context);
        String token = FirebaseInstanceId.getInstance().getToken();
        // getToken can return null before a token is ready; then nothing is logged.
        if (token == null) {
            return;
        }
        try {
            QG.getInstance(context).logUserDetails(new JSONObject().put("gcmId", token));
        } catch (JSONException e) {
            log(LogLevel.DEBUG, "QG", "JSONException in logging gcmId");
        }
    }

    static int convertPxToDp(Context context, int px) {
        // Rounds to the nearest whole dp: 100px at density 2.625 gives 38.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(int dp) {
        Context context = ContextInitializer.getContext();
        // Falls back to the system resources' density when ContextInitializer has no context.
        float density = (context != null ? context.getResources() : Resources.getSystem()).getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public static int toPixels(int dp) {
        return dpToPx(dp);
    }

    static void closeQuietly(Closeable closeable) {
        // Null is ignored and any exception from close is swallowed, so a finally block can call
        // this even on a stream that is already closed.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static String getSdkVersion() {
        // The same string that fetchUserDetails sends as sdkVersion.
        return SDK_VERSION;
    }
}
