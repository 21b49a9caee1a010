/*
 * Logs each reconnect and calls onConnect, so listeners treat it like a fresh connect.
 */
package com.syleza.sdk.aideal

import android.util.Log

import io.socket.emitter.Emitter

internal class ReconnectListener(
  private val listener: AidSocketConnection.CampaignListener,
) : Emitter.Listener {
  override fun call(vararg args: Any?) {
    Log.d("AIDConnectivity", "reconnect")

    listener.onConnect()
  }
}
