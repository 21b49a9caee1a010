/*
 * Runs the campaign state machine on page events: onPageEvent derives the next CampaignState from
 * the stored one and the page type, saves it, and then hides the overlay for control-group users
 * or shows the layout that the state calls for. Layouts are held weakly per context hash and
 * attached to the activity's content view when first needed; each layout reads state and the offer
 * timeout back through getStorage and getOfferTimeout. Entering FIRST_OFFER stores an offer end
 * time and sends the attributes with a control flag over the socket. Control membership compares a
 * stored random number from 0 to 99 with a subset that a xorshift sequence seeded by the campaign
 * id picks.
 */
package com.syleza.sdk.aideal

import android.content.Context
import android.view.ViewGroup
import com.syleza.sdk.aideal.CampaignState.*
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.HashMap
import java.util.LinkedList
import org.json.JSONException

internal open class CampaignPlayer(
        private val storage: CacheStorage,
        private val socket: AidSocketConnection,
        private val attributes: JSONObject,
        private val config: JSONObject,
        private val campaign: JSONObject) {

    /**
     * Keyed by context.hashCode(); when a weak reference is cleared, getOrCreateLayout builds a
     * new layout.
     */
    private val campaignLayouts = HashMap<Int, WeakReference<CampaignLayout>>()
    /**
     * 0 means unset: startOfferTimer fills it once from config, and setOfferTimeout can replace
     * it.
     */
    private var offerTimeout: Long = 0L

    private fun getOrCreateLayout(context: Context): CampaignLayout {
        val existingLayout = campaignLayouts[context.hashCode()]?.get()
        if (existingLayout != null) return existingLayout

        val newLayout = CampaignLayout(context, this, this.attributes,this.config,this.campaign)
        campaignLayouts[context.hashCode()] = WeakReference(newLayout)
        // Throws for contexts that are neither an Activity nor a Fragment (see getWindow).
        context.getWindow().decorView.findViewById<ViewGroup>(android.R.id.content)!!.addView(newLayout)
        return newLayout
    }

    private fun showLayout(context: Context) {
        val layout = getOrCreateLayout(context)
        layout.updateDisplay(showCountDown = true, showOffer = false)
    }

    private fun startOfferTimer() {
       try {
            // The limit is in minutes and defaults to 120 when the variables or the limit are
            // absent; a limit of 30 gives 30*60*1000 = 1,800,000 ms.
            val offerLimit: Long = config.optJSONObject("variables")?.optLong("limit", 120) ?: 120
            // A value that is already set, whether computed before or passed to setOfferTimeout,
            // is kept.
            if (this.offerTimeout == 0L)
            {
                this.offerTimeout = (offerLimit * 60 * 1000)
            }
            val endTime = System.currentTimeMillis() + offerTimeout
            storage.put("aiDealOfferEndTime", endTime)
        } catch (e: JSONException) {
            // On this path no end time is stored.
            this.offerTimeout = TWO_HOURS_TO_MILLIS
        }
    }

    fun setOfferTimeout(limit: Long) {
        this.offerTimeout = limit
    }

    fun getOfferTimeout(): Long {
        return this.offerTimeout
    }

    fun getStorage(): CacheStorage {
        return storage
    }

    fun hideLayout(context: Context) {
        val layout = campaignLayouts[context.hashCode()]?.get() ?: return
        layout.updateDisplay(false, false)
    }

    private fun isControlUser(): Boolean {
        // A missing campaign id or control percent always means not control.
        if (config.isNull(CAMPAIGN_ID)) {
            return false
        }

        if (config.isNull(CAMPAIGN_CONTROL_PERCENT)) {
            return false
        }

        val campaignId: Int = config.getInt(CAMPAIGN_ID)
        val percent: Int = config.getInt(CAMPAIGN_CONTROL_PERCENT)
        val random: Int = getRandomNumber()

        return isInControlGroup(campaignId, percent, random)
    }

    fun onPageEvent(context: Context, pageType: AIDPageType) {
        val currentState = storage.getCampaignState()
        val nextState = nextState(currentState, pageType)

        // Storage is written only when the state actually changes.
        if (currentState != nextState)  storage.setCampaignState(nextState)

        val isControl = isControlUser()

        // Only READY leads to FIRST_OFFER in nextState, so the timer and the socket event fire
        // once for each entry from READY.
        if (nextState == FIRST_OFFER) {
            startOfferTimer()
            sendControlEvent(isControl)
        }

        // Control users still advance state and report, but never see a layout.
        if (isControl) {
            hideLayout(context)
            return
        }
        applyState(context, nextState)
    }


    private fun getRandomNumber(): Int {
        // The number from 0 to 99 is stored with SECONDS_IN_A_YEAR, so a user keeps the same draw
        // across sessions.
        var num = storage.getInt("aiDealAppRdNum")
        if (num == null) {
            num = SecureRandom().nextInt(MAX_PERCENT)
            storage.put("aiDealAppRdNum", num, SECONDS_IN_A_YEAR)
        }

        return num
    }


    private fun showCouponLayout(context: Context) {
        val layout = getOrCreateLayout(context)
        layout.updateDisplay(showCountDown = false, showOffer = true)
    }

    /**
     * Stops the countdown only; views keep their visibility.
     */
    fun cancelCampaign(context: Context) {
        val layout = campaignLayouts[context.hashCode()]?.get() ?: return
        layout.cancelCountdown()
    }

    /**
     * Picks [percentage] numbers out of 0..99 with a xorshift sequence seeded by
     * [campaignId] and tells whether [random] is among them.
     */
    fun isInControlGroup(campaignId: Int, percentage: Int, random: Int): Boolean {
        // Masking to 32 unsigned bits keeps the seed non-negative, so the modulo below gives a
        // valid index; -5 becomes 4,294,967,291.
        var seed = (xorShift(campaignId).toLong() and 0xFFFFFFFFL)
        val controlGroups = LinkedList<Int>()
        val ids = LinkedList<Int>()

        // push inserts at the head, so ids runs from 99 down to 0.
        for (i in 0 until MAX_PERCENT) {
            ids.push(i)
        }
        // Removing each pick keeps the picks distinct; percentage 10 picks 10 ids, and a
        // percentage of 0 picks none, so the result is false.
        for (i in 0 until percentage) {
            val idx = (seed % ids.size).toInt()
            controlGroups.push(ids[idx])
            ids.removeAt(idx)
            seed = (xorShift(seed.toInt()).toLong() and 0xFFFFFFFFL)
        }

        return controlGroups.contains(random)
    }

    /**
     * DEFAULT only leaves on cart-form or conversion, to DISABLED; READY moves to FIRST_OFFER on
     * any page other than the three cart and conversion types; cart pages turn an offer into
     * FIRST_PRESENT, and the next page makes it PRESENT; conversion disables every state; DISABLED
     * is final.
     */
    private fun nextState(state: CampaignState, type: AIDPageType): CampaignState = when (state) {
        DEFAULT -> when (type) {
            AIDPageType.CART_FORM, AIDPageType.CONVERSION -> DISABLED
            else -> DEFAULT
        }
        READY -> when (type) {
            AIDPageType.CART -> READY
            AIDPageType.CART_FORM, AIDPageType.CONVERSION -> DISABLED
            else -> FIRST_OFFER
        }
        FIRST_OFFER -> when (type) {
            AIDPageType.CART, AIDPageType.CART_FORM -> FIRST_PRESENT
            AIDPageType.CONVERSION -> DISABLED
            else -> OFFER
        }
        OFFER -> when (type) {
            AIDPageType.CART, AIDPageType.CART_FORM -> FIRST_PRESENT
            AIDPageType.CONVERSION -> DISABLED
            else -> OFFER
        }
        FIRST_PRESENT -> when (type) {
            AIDPageType.CONVERSION -> DISABLED
            else -> PRESENT
        }
        PRESENT -> when (type) {
            AIDPageType.CONVERSION -> DISABLED
            else -> PRESENT
        }
        DISABLED -> DISABLED
    }

    /**
     * Applies the state [state] to the campaign layout, creating the layout
     * when the state needs it to be shown.
     */
    private fun applyState(context: Context, state: CampaignState) {

        // First-time states open the full coupon; the later OFFER and PRESENT states show only the
        // badge.
        when (state) {
            DEFAULT, READY, DISABLED -> hideLayout(context)
            FIRST_OFFER -> showCouponLayout(context)
            OFFER -> showLayout(context)
            FIRST_PRESENT -> showCouponLayout(context)
            PRESENT -> showLayout(context)
        }
    }

    /**
     * Whenever user transitions from READY to FIRST_OFFER, we
     * send the attributes over the socket with a control flag.
     */
    private fun sendControlEvent(isControl: Boolean) {
        // The round trip through a string gives a separate object, so the put does not touch
        // attributes.
        val payload = JSONObject(attributes.toString())
        payload.put(CONTROL_FLAG, isControl)
        socket.saveCampaign(payload)
    }

    private fun xorShift(value: Int) : Int {
        var a = value
        a = a xor (a shl 13)
        // shr is arithmetic, so negative values keep their sign bits.
        a = a xor (a shr 17)
        a = a xor (a shl 5)

        return a
    }

    companion object {
        private const val MAX_PERCENT = 100
        private const val CAMPAIGN_ID = "campaign_id"
        private const val CAMPAIGN_CONTROL_PERCENT = "campaign_control_percent"
        private const val CONTROL_FLAG = "is_control"
        private const val TWO_HOURS_TO_MILLIS = 1000 * 60 * 60 * 2L
        private const val SECONDS_IN_A_YEAR = 60 * 60 * 24 * 365
    }
}
