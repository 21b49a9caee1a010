package com.syleza.sdk;

import org.json.JSONArray;

/**
 * Receives the items of a recommendation fetch; an empty array when there are none.
 */
public interface Completion {
    void onComplete(JSONArray items);
}
