/*
 * Logs a failed config.json fetch together with its Volley error, and the cached config stays
 * unchanged.
 */
package com.syleza.sdk.aideal

import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError

object ConfigErrorListener: Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        Log.e("AID", "Fetch config.json failed!", error)
    }
}
