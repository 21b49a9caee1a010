/*
 * Keeps the user's inbox messages in memory as a map from message id to AiqInbox. loadInboxes
 * fills the map from the preferences, and fetchInboxMessages fills it from the server. A fetch
 * runs on the SDK's single background executor, sorts the answer newest first and trims it to
 * recordLimit. It then replaces both the map and the stored copy under the class lock, the same
 * lock loadInboxes holds, so a load never sees half of a store. A failed load or fetch leaves the
 * map as it was.
 */
package com.syleza.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syleza.sdk.network.ApiResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One inbox message of this user, kept as the server sent it, with its status.
 */
public class AiqInbox {
    private static final String PREF_KEY = "inboxMessages";
    /**
     * Insertion order is kept, so after a fetch the newest message comes first; setInboxes
     * replaces the whole map and never edits it in place.
     */
    static Map<String, AiqInbox> inboxes = new LinkedHashMap<>();
    /**
     * With 150 messages on the server and the default of 100, the 100 with the largest createdAt
     * are kept.
     */
    static int recordLimit = 100;
    Status status;
    private final JSONObject message;

    public enum Status {UNREAD, READ, DELETED}

    public interface FetchCallback {
        /**
         * @param success whether the server answered; on failure the kept inboxes stay
         */
        void onFetched(boolean success);
    }

    private AiqInbox(JSONObject message) {
        this.message = message;
        // A missing status means UNREAD; the text is upper-cased with the root locale, so "read"
        // becomes READ whatever the device locale.
        this.status = Status.valueOf(message.optString("status", "UNREAD").toUpperCase(Locale.ROOT));
    }

    public JSONObject getMessage() {
        return message;
    }

    /**
     * Reads the inboxes kept by the last fetch.
     */
    static synchronized void loadInboxes(Context context) {
        try {
            setInboxes(new JSONArray(SdkUtils.getStringPref(context, PREF_KEY, "[]")));
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEBUG, "Inbox", "JSONException in loading inboxes");
        }
    }

    private static void setInboxes(JSONArray messages) throws JSONException {
        // The map is built aside and swapped in at the end, so a message without an id (getString
        // throws) leaves the old map in place; a repeated id keeps its first position but holds
        // the later message.
        Map<String, AiqInbox> loaded = new LinkedHashMap<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            loaded.put(message.getString("id"), new AiqInbox(message));
        }
        inboxes = loaded;
    }

    /**
     * Gets this user's messages from the SDK server, keeps the newest recordLimit of them, stores
     * them and calls back on the main thread.
     */
    static void fetchInboxMessages(final Context context, final FetchCallback callback) {
        final Context appContext = context.getApplicationContext();
        SdkUtils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String appId = AccountUtils.getAccountId(appContext);
                ApiResponse response = SdkUtils.getFromServer(appContext, "/v1/inbox", appId);
                if (response.getStatusCode() == 200) {
                    try {
                        JSONArray messages = new JSONObject(response.getBody()).getJSONArray("messages");
                        List<JSONObject> sorted = new ArrayList<>();
                        for (int i = 0; i < messages.length(); i++) {
                            sorted.add(messages.getJSONObject(i));
                        }
                        // Sorts by descending createdAt; a message without it counts as 0 and
                        // lands last.
                        Collections.sort(sorted, (a, b) -> Long.compare(b.optLong("createdAt"), a.optLong("createdAt")));
                        JSONArray kept = new JSONArray(sorted.subList(0, Math.min(recordLimit, sorted.size())));
                        // The map and the preference are written under one lock, so they agree
                        // with each other.
                        synchronized (AiqInbox.class) {
                            setInboxes(kept);
                            SdkUtils.savePref(PREF_KEY, kept.toString(), appContext);
                        }
                        success = true;
                    } catch (JSONException e) {
                        SdkUtils.log(LogLevel.DEBUG, "Inbox", "JSONException in reading inboxes");
                    }
                }
                final boolean fetched = success;
                // The callback runs once, on the main thread, with false after a non-200 answer or
                // an unreadable body.
                new Handler(Looper.getMainLooper()).post(() -> callback.onFetched(fetched));
            }
        });
    }
}
