/*
 * Acts as the single process-wide entry point of the tracker: it wires a request queue, cache,
 * socket and campaign player, then follows the page currently shown. initSDK must run first.
 * initPage then records page state, fetches config and campaign JSON into the cache, reconnects
 * the socket and hooks touch tracking into the window. Socket callbacks open a session from cached
 * ids, store the ids the server replies with, and pass received campaigns to the player on the
 * main thread. stopPage clears that state only for the page that was last started.
 */
package com.syleza.sdk.aideal

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.lang.ref.WeakReference
import java.net.URISyntaxException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Registers itself as the socket's listener, so socket events come back through onConnect,
 * onReceive and onReply.
 */
class AIDTracker internal constructor(private val systemTimer: TimeProvider) : AidSocketConnection.CampaignListener {

    companion object {
        @Volatile
        private var INSTANCE: AIDTracker? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside the lock keeps concurrent first callers on one instance.
         */
        @JvmStatic
        fun getInstance(): AIDTracker =
            INSTANCE ?: synchronized(this) {
                val provider = TimeProvider.getInstance()
                INSTANCE ?: AIDTracker(provider).also {
                    INSTANCE = it
                }
            }
    }

    /**
     * Set only by initSDK. Reading a lateinit field before that throws
     * UninitializedPropertyAccessException, so every method that uses these fields needs initSDK
     * first.
     */
    private lateinit var apikey: String
    private lateinit var requestQueue: RequestManager
    private lateinit var cacheStorage: CacheStorage
    private lateinit var socket: AidSocketConnection
    private lateinit var campaignManager: CampaignPlayerManager

    /**
     * Held weakly so the tracker does not keep the page's context from being collected. A cleared
     * reference makes onConnect return early and resetSessionState skip hiding.
     */
    private var contextReference: WeakReference<Context?>? = null
    private var pageType: AIDPageType? = null
    private var isLogin: Boolean? = null
    private var cartPrice: Float? = null
    private var itemPrice: Float? = null
    /**
     * Start time of the current page from systemTimer. It is null when no page is active, and
     * onReceive then drops every message.
     */
    private var contextStartAt: Long? = null
    private var mainHandler: Handler? = null


    @Throws(URISyntaxException::class)
    fun initSDK(application: Application, apikey: String) {
        this.requestQueue = RequestManager.getInstance(application)
        this.cacheStorage = CacheStorage.factory.getOrCreate(application)
        this.socket = AidSocketConnection.Factory.getOrCreate(apikey)
        this.campaignManager = CampaignPlayerManager.factory.getOrCreate(cacheStorage, socket)
        this.apikey = apikey
    }

    // Sets the dependencies directly instead of creating them from an Application
    internal fun initSDK(
        cacheStorage: CacheStorage,
        requestQueue: RequestManager,
        socket: AidSocketConnection,
        campaignManager: CampaignPlayerManager,
        apikey: String
    ) {
        this.cacheStorage = cacheStorage
        this.requestQueue = requestQueue
        this.socket = socket
        this.campaignManager = campaignManager
        this.apikey = apikey
    }

    fun resetSessionState() {
        // The layout is hidden only while a page is active and its context is still there.
        contextReference?.get()?.let { campaignManager.hideCampaign(it) }
        cacheStorage.clearSession()
    }


    fun initPage(
        context: Context?,
        pageType: AIDPageType,
        scrollable: View?,
        isLogin: Boolean,
        itemPrice: Float?,
        cartPrice: Float?
    ) {
        // A null context is ignored, so the previous page's state stays in place.
        if (context === null) return

        this.contextStartAt = systemTimer.now()
        this.contextReference = WeakReference(context)
        this.pageType = pageType
        this.isLogin = isLogin
        this.itemPrice = itemPrice
        this.cartPrice = cartPrice

        // Both requests run asynchronously. Their bodies reach the cache later, and failures are
        // only logged.
        fetchConfig(apikey)
        fetchCampaign(apikey)

        // Drops any connection left from an earlier page before the new page connects.
        socket.disconnect()
        // The context's hash marks the current page, so stopPage and onConnect can tell whether a
        // call concerns this page.
        cacheStorage.put(
            "aiDealCurrentPage",
            context.hashCode()
        )
        campaignManager.onPageShown(context, pageType)
        socket.connect(this)
        socket.listenForCampaigns(this)

        val window = context.getWindow()
        // Replaces the window callback with one that reports touches, and the given scrollable
        // view, over the socket.
        window.callback = TouchTrackingWindowCallback(context, socket, scrollable)
    }

    fun stopPage(context: Context?) {
        if (context == null) return

        // A missing cached value, or a hash that differs from this context's (for example 42
        // stored, 99 here), returns without touching any state.
        val currentPage = context.hashCode()
        cacheStorage.getInt("aiDealCurrentPage")
            ?.let { hashcode ->
                if (currentPage != hashcode) return
            } ?: return

        contextStartAt = null
        contextReference = null
        pageType = null
        socket.disconnect()
        // -1 marks that no page is current.
        cacheStorage.put("aiDealCurrentPage", -1)
        campaignManager.onPageStopped(context)
    }

    fun setSessionExtendTime(second: Int) {
        cacheStorage.extendExpiry(second)
    }

    fun setOfferCountDownTime(second: Int) {
        campaignManager.setOfferCountDownTime(second)
    }

    @Throws(JSONException::class)
    fun sendConversionInfo(info: AIDConversionInfo) {
        // Null items or coupon codes leave the matching array empty rather than failing.
        val orderItems = JSONArray()
        info.items?.forEach {
            val itemValue = JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("url", it.url)
                    .put("price", it.price)
                    .put("count", it.count)
            orderItems.put(itemValue)
        }
        val codes = JSONArray()
        info.couponCodes?.forEach {
            codes.put(it)
        }

        val conversionInfo = JSONObject()
            .put("id", info.conversionId)
            .put("name", info.conversionName)
            .put("coupon_codes", codes)
            .put("item_count", info.totalItems)
            .put("price", info.totalPrice)
            .put("items", orderItems)

        socket.sendConversion(conversionInfo)
    }


    // Private methods

    private fun fetchConfig(apikey: String) {
        val configURL = "https://f1.tracker.example/api/v1/$apikey/config.json"
        val configRequest = StringRequest(Request.Method.GET,
            configURL,
            Response.Listener { response ->
                cacheStorage.put("aiDealConfig", response)
            },
            ConfigErrorListener)
        requestQueue.add(configRequest)
    }

    private fun fetchCampaign(apikey: String) {
        val campaignURL = "https://f1.tracker.example/api/v1/$apikey/campaign.json"
        val campaignRequest = StringRequest(Request.Method.GET,
            campaignURL,
            Response.Listener { response ->
                cacheStorage.put("aiDealCampaign", response)
            },
            CampaignErrorListener)
        requestQueue.add(campaignRequest)
    }

    // Connect and receive message

    fun onCampaignReceived(attributes: JSONObject) {
        onReceive(attributes)
    }

    override fun onConnect() {
        // Returns silently until initPage has set page type and login state and the context is
        // still reachable.
        val pageType = this.pageType ?: return
        val isLoggedIn = this.isLogin ?: return
        val context = contextReference?.get() ?: return

        val aidUUID = cacheStorage.getString("aiDealUuid")
        val aidUSID = cacheStorage.getString("aiDealUsid")

        val currentHashcode = context.hashCode()
        val hashcode = cacheStorage.getInt("aiDealCurrentPage")
        // The cached sid is sent only while the cached page hash still matches this context.
        // Otherwise the session starts with a null sid.
        if (currentHashcode == hashcode) {
            val aidSID = cacheStorage.getString("aiDealSid")
            socket.initSession(
                uuid = aidUUID,
                usid = aidUSID,
                sid = aidSID,
                pageType = pageType,
                isLogin = isLoggedIn,
                itemPrice = itemPrice,
                cartPrice = cartPrice,
                listener = this
            )
        } else {
            socket.initSession(
                uuid = aidUUID,
                usid = aidUSID,
                sid = null,
                pageType = pageType,
                isLogin = isLoggedIn,
                itemPrice = itemPrice,
                cartPrice = cartPrice,
                listener = this
            )
        }
    }

    override fun onReceive(attributes: JSONObject) {
        val pageType = this.pageType ?: return
        val sessionStartAt = this.contextStartAt ?: return

        // Keeps messages only if the page started no more than 180,000 time units before now. For
        // example, with a start of 1,000,000 and now at 1,200,000, the threshold is 1,020,000, so
        // the message is dropped.
        val startedWithinThreeMinutes =
            sessionStartAt >= systemTimer.now() - (3 * 60 * 1000)
        if (!startedWithinThreeMinutes) return
        // The handler is created once on the main looper, so onPageEvent runs on the main thread
        // whatever thread delivered the message. The weak reference is passed as is and may be
        // cleared by then.
        mainHandler = mainHandler ?: Handler(Looper.getMainLooper())
        mainHandler?.post(object : Runnable {
            override fun run() {
                campaignManager.onPageEvent(contextReference, pageType, attributes)
            }
        })
    }

    override fun onReply(reply: JSONObject) {
        // JSONObject.get throws JSONException on a missing key, and the cast throws
        // ClassCastException for a non-string value. Either way, nothing after the failure is
        // cached.
        val uuid = reply.get("uuid") as String
        Log.d("AIDConnectivity / UUID ", uuid)
        val usid = reply.get("usid") as String
        Log.d("AIDConnectivity / USID", usid)
        val sid = reply.get("sid") as String
        Log.d("AIDConnectivity / SID", sid)

        // The uuid is stored with an explicit lifetime of 365*24*60*60 = 31,536,000. The usid and
        // sid use put's default.
        cacheStorage.put(
            "aiDealUuid",
            uuid,
            365 * 24 * 60 * 60
        )
        cacheStorage.put(
            "aiDealUsid",
            usid
        )
        cacheStorage.put(
            "aiDealSid",
            sid
        )
    }
}
