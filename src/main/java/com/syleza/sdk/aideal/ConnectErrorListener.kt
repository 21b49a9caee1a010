/*
 * Logs failed connection attempts and does nothing else.
 */
package com.syleza.sdk.aideal

import android.util.Log

import io.socket.emitter.Emitter

internal object ConnectErrorListener : Emitter.Listener {
  override fun call(vararg args: Any?) {
    Log.d("AIDConnectivity", "connect_error")
  }
}
