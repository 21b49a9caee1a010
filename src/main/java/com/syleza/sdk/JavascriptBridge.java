package com.syleza.sdk;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between Javascript sdk and native sdk.
 */
class JavascriptBridge {
    private final Context context;

    public JavascriptBridge(final Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getVersion() {
        return SdkUtils.getSdkVersion();
    }

    @JavascriptInterface
    public void logEvent(String json) {
        try {
            // Malformed JSON or a missing "eventName" throws JSONException, and the event is
            // dropped. "parameters" is optional and may be null.
            final JSONObject eventObj = new JSONObject(json);

            final String eventName = eventObj.getString("eventName");
            final JSONObject param = eventObj.optJSONObject("parameters");

            final QG qg = QG.getInstance(context);
            // A "vts" value that cannot be read as a number throws, and the event is dropped.
            if (eventObj.has("vts")) {
                qg.logEvent(eventName, param, eventObj.getDouble("vts"));
            } else {
                qg.logEvent(eventName, param, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setCustomKey(String json) {
        try {
            final JSONObject customObj = new JSONObject(json);

            final String key = customObj.getString("key");
            // The value keeps its JSON type, such as String, Number, Boolean, JSONObject,
            // JSONArray or JSONObject.NULL.
            final Object value = customObj.get("value");

            QG.getInstance(context).setCustomUserParameter(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getPlatform() {
        return "android";
    }
}
