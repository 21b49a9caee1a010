/*
 * Hands the first value of the server's init acknowledgement to onReply as a JSONObject.
 */
package com.syleza.sdk.aideal

import io.socket.client.Ack

import org.json.JSONObject

internal class InitAckCallback(
  private val listener: AidSocketConnection.CampaignListener
) : Ack {
  override fun call(vararg args: Any?) {
    // Throws if the acknowledgement has no arguments or its first one isn't a JSONObject.
    listener.onReply(args[0] as JSONObject)
  }
}
