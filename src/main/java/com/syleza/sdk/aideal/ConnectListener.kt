/*
 * Logs each successful connect and tells the CampaignListener through onConnect.
 */
package com.syleza.sdk.aideal

import android.util.Log

import io.socket.emitter.Emitter

internal class ConnectListener(
  private val listener: AidSocketConnection.CampaignListener,
) : Emitter.Listener {
  override fun call(vararg args: Any?) {
    Log.d("AIDConnectivity", "connect")

    listener.onConnect()
  }
}
