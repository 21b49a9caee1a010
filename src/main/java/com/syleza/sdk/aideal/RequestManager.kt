/*
 * Holds one shared Volley RequestQueue per process and lets callers add requests to it.
 */
package com.syleza.sdk.aideal

import android.app.Application
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

internal class RequestManager(private val requestQueue: RequestQueue) {

    fun <T> add(req: Request<T>) {
        requestQueue.add(req)
    }

    companion object {
        @Volatile
        private var instance: RequestManager? = null

        /**
         * The volatile read skips the lock once the instance exists, and the check inside the lock
         * stops two threads from each building a queue; later Application arguments are ignored.
         */
        fun getInstance(application: Application): RequestManager {
            return instance ?: synchronized(this) {
                instance ?: RequestManager(Volley.newRequestQueue(application)).also { instance = it }
            }
        }
    }
}
