/*
 * Holds one shared Socket.IO connection and sends app events over it: session init, conversions,
 * saved campaigns, campaign receipts and batched scroll behaviour. Handlers added through connect
 * and listenForCampaigns call back into a CampaignListener. Scroll samples are throttled into
 * pendingEvents. Each batch is sent within 3 seconds of its first sample, either at once or by a
 * delayed main-thread coroutine. disconnect removes every handler, closes the socket and cancels
 * any pending flush.
 */
package com.syleza.sdk.aideal

import android.util.Log

import io.socket.client.IO
import io.socket.client.Socket

import java.net.URISyntaxException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

open class AidSocketConnection(private val socket: Socket) {
  interface CampaignListener {
    fun onConnect()
    fun onReply(reply: JSONObject)
    fun onReceive(campaign: JSONObject)
  }

  companion object Factory {
    @Volatile
    private var instance: AidSocketConnection? = null

    private val transports = arrayOf("websocket", "polling")

    @Throws(URISyntaxException::class)
    fun getOrCreate(
      apikey: String
    ): AidSocketConnection {
      // Double-checked locking with the @Volatile field builds at most one instance; later calls
      // return it whatever apikey they pass.
      return instance ?: synchronized(this) {
        val options = IO.Options().also { opts ->
          opts.multiplex = false
          opts.transports = transports
        }

        // Throws URISyntaxException if the key makes the URL invalid.
        val io = IO.socket("https://visitor-fleet.example/$apikey", options)

        instance ?: AidSocketConnection(io).also { instance = it }
      }
    }
  }

  private var lastEventTime = 0L

  private var lastScrollY = 0
  private var sessionStart = 0L

  var flushJob: Job? = null

  private var pendingEvents = JSONArray()

  /**
   * Sends the whole batch and clears sessionStart, so the next scroll sample starts a new 3-second
   * window.
   */
  private fun flushBehaviors() {
    socket.emit("user_behavior", pendingEvents)
    sessionStart = 0L
    pendingEvents = JSONArray()
  }

  private fun emitCampaignReceive(campaign: JSONObject) {
    socket.emit("campaign_receive", campaign)
  }

  fun listenForCampaigns(listener: CampaignListener) {
    socket.on("ReceiveCampaign") {
      Log.d("AIDConnectivity", "ReceiveCampaign")
      // The receipt is echoed to the server before the listener runs; a non-JSONObject first
      // argument throws ClassCastException here.
      emitCampaignReceive(it[0] as JSONObject)
      listener.onReceive(it[0] as JSONObject)
    }
  }

  fun connect(listener: CampaignListener) {
    socket.on("connect", ConnectListener(listener))
    socket.on("connect_error", ConnectErrorListener)
    socket.on("reconnect", ReconnectListener(listener))
    socket.connect()
  }

  fun saveCampaign(
    attributes: JSONObject,
  ) {
    socket.emit("save_campaign", attributes)
  }

  fun disconnect() {
    socket.off()
    socket.disconnect()
    flushJob?.cancel()
  }

  fun initSession(
    uuid: String?,
    usid: String?,
    sid: String?,
    pageType: AIDPageType,
    isLogin: Boolean,
    itemPrice: Float?,
    cartPrice: Float?,
    listener: CampaignListener
  ) {
    val data =
      JSONObject()
    val pageTypes =
      JSONArray()
    // For EMPTY and UNINTERESTED an empty page_types array is sent.
    if (pageType !== AIDPageType.EMPTY && pageType !== AIDPageType.UNINTERESTED) {
      pageTypes.put(pageType.toString())
    }
    // org.json drops a key whose value is null, so null ids or prices are left out of the payload.
    data
      .put("uuid", uuid)
      .put("usid", usid)
      .put("sid", sid)
      .put("device", "app")
      .put("page_types", pageTypes)
      .put("is_login", isLogin)
      .put("item_price", itemPrice)
      .put("cart_price", cartPrice)
    socket.emit("init", data, InitAckCallback(listener))
  }

  fun sendConversion(data: JSONObject) {
    socket.emit("conversion", data)
  }

  /**
   * Example: samples at 1000, 1030 and 1200 ms give one with delta 0, then one skipped (under 50
   * ms), then one with scrollY minus the previous scrollY. They are flushed at 4000 ms.
   */
  fun recordScroll(timeMs: Long, x: Int, y: Int, scrollY: Int) {
    val timeDelta = timeMs - lastEventTime
    if (timeDelta < 50) {
      return
    }

    // A gap of 500 ms or more counts as a new scroll, so its delta is 0.
    val scrollDelta = if (timeDelta < 500) {
      scrollY - lastScrollY
    } else {
      0
    }

    lastEventTime = timeMs
    lastScrollY = scrollY

    val dataSet = JSONArray().apply {
      put(timeMs)
      put(JSONObject("{\"scroll\": true}"))
      put(x)
      put(y)
      put(0)
      put(scrollY)
      put(0)
      put(scrollDelta)
    }

    pendingEvents.put(dataSet.toString())

    // Dropping the old job keeps one pending flush at most; the new one keeps the same deadline
    // because sessionStart is unchanged.
    flushJob?.cancel()
    flushJob = null

    if (sessionStart == 0L) sessionStart = timeMs

    // Send the batch once it is 3 seconds old, otherwise schedule the send for that moment.
    if (timeMs - sessionStart >= 3000) {
      flushBehaviors()
    } else {
      flushJob = GlobalScope.launch(Dispatchers.Main) {
        val delayMs = sessionStart + 3000 - timeMs
        delay(delayMs)
        flushBehaviors()
        flushJob = null
      }
    }
  }
}
