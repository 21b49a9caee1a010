package com.syleza.sdk.aideal

import android.app.Application
import android.content.Context
import android.view.View
import org.json.JSONException
import org.json.JSONObject
import java.net.URISyntaxException

/**
 * This class acts as API gateway to communicate with the AIDeal SDK.
 */
object AID {
    /**
     * Fetched once, when AID is first accessed; every static call below goes to this same
     * instance.
     */
    val tracker: AIDTracker = AIDTracker.getInstance()
    /**
     * initPage
     * @param context current Activity or Fragment context
     * @param pageType type of page which is being initialised, it can be any of the types described by {@link com.syleza.sdk.aideal.AIDPageType}
     * @param scrollable any scrollable view responsible to take AIDeal decision
     * @param itemPrice if page is an item page using which offer can be provided, item price (after non item discount percentage) will be used for evaluation
     * @param cartPrice price of item in cart, in case any qg offer already
     * @param isLogin in case user is logged in before session is about to start, this must be true
     * @return nothing
     */
    @JvmStatic
    fun initPage(
        context: Context?,
        pageType: AIDPageType,
        scrollable: View?,
        isLogin: Boolean,
        itemPrice: Float?,
        cartPrice: Float?
    ) {
        // The KDoc lists the prices before isLogin, but the signature puts isLogin first, so
        // positional callers must follow the signature.
        tracker.initPage(context, pageType, scrollable, isLogin, itemPrice, cartPrice)
    }

    /**
     * Stops tracking of the current page
     * @param context current Activity or Fragment context
     */
    @JvmStatic
    fun stopPage(context: Context?) {
        tracker.stopPage(context)
    }

    /**
     * need to set offer count down time in second. Any change in this will have implication on any of ongoing session or offer display
     * @param second offer count down time in second
     * @return nothing
     */
    @JvmStatic
    fun setOfferCountDownTime(second: Int) {
        // No range check happens here, so zero or negative seconds reach the tracker unchanged.
        tracker.setOfferCountDownTime(second)
    }

    /**
     * need to set session idle time in second. If app is idle i.e. no user activity is observed
     * over this said time, existing session gets over
     * @param second session idle time in second
     * @return nothing
     */
    @JvmStatic
    fun setSessionExtendTime(second: Int) {
        // As with the countdown time, the value is not validated here.
        tracker.setSessionExtendTime(second)
    }

    /**
     * Called on Application onCreate()
     * @param application Application object
     * @param apikey license id to initialise
     * @return nothing
     */
    @JvmStatic
    @Throws(URISyntaxException::class)
    fun initSDK(application: Application, apikey: String) {
        // @Throws only makes Java callers catch URISyntaxException; Kotlin callers are not forced
        // to handle it.
        tracker.initSDK(application, apikey)
    }

    /**
     * Called to clear any existing session stored. Generally this should be called in user log out from app or
     * when user is switched in between if same device supports multiple user accounts at the same time
     * @return nothing
     */
    @JvmStatic
    fun resetSessionState() {
        tracker.resetSessionState()
    }

    /**
     * Called on receiving any notification received which is of Aideal push notification type
     * @param attributes push notification payload object
     * @return nothing
     */
    @JvmStatic
    fun onCampaignReceived(attributes: JSONObject) {
        // A null from Java fails Kotlin's non-null parameter check before reaching the tracker.
        tracker.onCampaignReceived(attributes)
    }

    /**
     * conversion information from app to server can be sent
     *
     * @param info conversion information object
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun sendConversionInfo(info: AIDConversionInfo) {
        // As with initSDK, JSONException is declared for Java callers only.
        tracker.sendConversionInfo(info)
    }

}
