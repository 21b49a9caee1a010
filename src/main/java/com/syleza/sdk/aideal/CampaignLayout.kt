/*
 * Shows a campaign over the host screen in one of two modes: a centered web view with the
 * campaign's offer or present HTML on a half-dimmed background, with a close button on its
 * top-right corner, or a small badge that shows a countdown or fixed text. updateDisplay is the
 * single switch: its first flag picks startCountdown or stopCountdown, and its second picks
 * loadHtml or resetLayout. Campaign state and the offer end time live in CampaignPlayer's storage,
 * which both classes read and write. Closing the coupon or tapping the dim area moves FIRST_OFFER
 * to OFFER and FIRST_PRESENT to PRESENT, then switches to badge mode.
 */
package com.syleza.sdk.aideal

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.syleza.sdk.aideal.CampaignState.*
import com.syleza.sdk.px
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@SuppressLint("ViewConstructor")
internal class CampaignLayout(
        context: Context,
        private val campaignPlayer: CampaignPlayer,
        attributes: JSONObject,
        config: JSONObject,
        private val campaign: JSONObject
) : RelativeLayout(context), CouponWebView.Listener {

    /**
     * From here on, `config` means the "variables" sub-object (empty when absent), not the full
     * config passed in.
     */
    private val config = config.optJSONObject("variables") ?: JSONObject()
    /**
     * An absent attribute gives an empty code, and onCopyCode then only logs.
     */
    private val couponCode: String = attributes.optString("coupon_code", "")
    /**
     * This matters only in OFFER, because FIRST_OFFER always counts down.
     */
    private val timerEnabled: Boolean = this.config.optBoolean("enables_timer", true)

    /**
     * Set by startCountdown and cancelled by stopCountdown or cancelCountdown; it stays null until
     * the first countdown starts.
     */
    private var countdownJob: Job? = null
    private val webView = CouponWebView(context, couponCode, this)
    private val closeButton = CloseButton(context)
    /**
     * Created on first access, which is hideViews during init; each missing variable falls back to
     * the default given here.
     */
    private val badgeIcon: CampaignBadgeView by lazy {
        CampaignBadgeView(context,
                this.config.optString("base_color", "#ff4646"),
                this.config.optString("notice", "NOTICE"),
                this.config.optString("badge_icon_url", "https://publish.coupon-assets.example/assets/campaigns/coupon/icons/bell.png"),
                Language.fromCode(this.config.optString("countdown_lang", "universal")))
    }

    init {
        // Must run before addChildViews(), because the close button's layout rules refer to
        // webView.id.
        assignViewId()
        // Every child starts hidden, and the caller's updateDisplay decides what appears.
        hideViews()
        addChildViews()
        setupListeners()
    }

    private fun addBadgeView() {
        val badgeViewWidthPx = 60.px
        val badgeViewHeightPx = 80.px

        // No placement rules are set, so the badge's place comes from badgeIcon.setPosition, which
        // startCountdown calls through refreshBadgePosition.
        val lp = LayoutParams(badgeViewWidthPx, badgeViewHeightPx)
        addView(badgeIcon, lp)
    }

    private fun addCloseButton() {
        val closeButtonSizePx = 36.px
        val lp = LayoutParams(closeButtonSizePx, closeButtonSizePx).apply {
            addRule(RIGHT_OF, webView.id)
            addRule(ALIGN_TOP, webView.id)

            // A negative margin of half the button size, for example -18 for a 36-unit button,
            // pulls the button up and left so that its center sits on the web view's top-right
            // corner.
            topMargin = -closeButtonSizePx / 2
            leftMargin = topMargin
        }

        addView(closeButton, lp)
    }

    private fun addWebView() {
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(CENTER_IN_PARENT)
        }

        addView(webView, lp)
    }

    private fun addChildViews() {
        // Later children draw on top, so the close button covers the web view edge and the badge
        // draws above both.
        addWebView()
        addCloseButton()
        addBadgeView()
    }

    private fun stopCountdown() {
        countdownJob?.cancel()
        badgeIcon.visibility = GONE
    }

    private fun hideViews() {
        webView.visibility = GONE
        closeButton.visibility = GONE
        badgeIcon.visibility = GONE
    }

    /**
     * Unlike stopCountdown, this leaves the badge's visibility alone.
     */
    private fun resetLayout() {
        webView.visibility = GONE
        closeButton.visibility = GONE
        setBackgroundColor(Color.TRANSPARENT)
        // A non-clickable overlay no longer consumes taps, so they reach the app beneath.
        isClickable = false
    }

    private fun setupListeners() {
        // A tap on the dimmed area outside the web view acts like onClose and then stops consuming
        // taps.
        setOnClickListener {
            updateOfferState()
            updateDisplay(showCountDown = true, showOffer = false)
            isClickable = false
        }

        // Reopens the coupon; stopCountdown cancels the timer and hides the badge.
        badgeIcon.setOnClickListener {
            updateDisplay(showCountDown = false, showOffer = true)
        }
    }

    /**
     * Only first-time states change. FIRST_OFFER becomes OFFER with a fresh end time of now plus
     * the player's timeout, which overwrites the one from startOfferTimer; for example, 7,200,000
     * ms ends two hours after the tap. FIRST_PRESENT becomes PRESENT.
     */
    private fun updateOfferState(){
        if (campaignPlayer.getStorage().getCampaignState() == FIRST_OFFER) {
            campaignPlayer.getStorage().setCampaignState(OFFER)
            val endTime = System.currentTimeMillis() + campaignPlayer.getOfferTimeout()
            campaignPlayer.getStorage().put("aiDealOfferEndTime", endTime)
        }
        if (campaignPlayer.getStorage().getCampaignState() == FIRST_PRESENT) {
            campaignPlayer.getStorage().setCampaignState(PRESENT)
        }
    }

    private fun refreshBadgePosition() {
        val position = badgeIcon.badgeIconPosition
        badgeIcon.setPosition(position)
    }

    private fun assignViewId() {
        // View.generateViewId exists only from API 17.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return
        }
        webView.id = View.generateViewId()
    }

    private fun startCountdown() {
        refreshBadgePosition()
        badgeIcon.visibility = VISIBLE
        val state = campaignPlayer.getStorage().getCampaignState()

        // A countdown runs only while an offer is active. PRESENT states show fixed text, OFFER
        // without a timer shows the badge alone, and every other state hides everything.
        if (state == FIRST_OFFER || (state == OFFER && timerEnabled)) {
            countdownJob = GlobalScope.launch(Dispatchers.Main) {
                // A missing end time reads as 0, so remaining is negative, the loop is skipped and
                // the campaign goes straight to DISABLED.
                var endTime = campaignPlayer.getStorage().getLong("aiDealOfferEndTime") ?: 0L
                var remaining = endTime - System.currentTimeMillis()

                // Each pass shows the remaining time and waits one second; with an end time 90,500
                // ms away it shows 90,500, then about 89,500, and so on. A state that leaves OFFER
                // or FIRST_OFFER breaks the loop with time still positive.
                while (remaining > 0) {
                    val latestState = campaignPlayer.getStorage().getCampaignState()
                    if (latestState == OFFER || latestState == FIRST_OFFER) {
                        badgeIcon.updateTimer(remaining)
                        // delay is cancellable, so cancelling countdownJob ends the coroutine
                        // here.
                        delay(1000)
                        remaining = endTime - System.currentTimeMillis()
                    } else {
                        break
                    }
                }

                // Only an expired timer disables the campaign and hides everything; a break leaves
                // the state as it is.
                if (remaining <= 0) {
                    campaignPlayer.getStorage().setCampaignState(DISABLED)
                    updateDisplay(showCountDown = false, showOffer = false)
                }
            }
        } else if (state == PRESENT || state == FIRST_PRESENT) {
            badgeIcon.text.text = badgeIcon.presentText
        } else if (state != OFFER) {
            updateDisplay(showCountDown = false, showOffer = false)
        }
    }

    /**
     * Builds a full page with the campaign CSS in a style block and the offer or present view in
     * the container; any other state gets an empty container. JSONObject.get throws when css or
     * views is absent.
     */
    private fun loadHtml() {
        val htmlBuilder = StringBuilder()
        htmlBuilder.append("<!DOCTYPE html><html><head><title>HTML Tutorial</title><style>")
        htmlBuilder.append(campaign["css"])
        htmlBuilder.append("</style></head>")
        htmlBuilder.append("<body><div id='zc-plugincontainer'>")

        if (campaignPlayer.getStorage().getCampaignState() == FIRST_OFFER || campaignPlayer.getStorage().getCampaignState() == OFFER) {
            val views = campaign["views"] as JSONObject
            htmlBuilder.append(views["offer"] as String)
        } else if (campaignPlayer.getStorage().getCampaignState() == FIRST_PRESENT || campaignPlayer.getStorage().getCampaignState() == PRESENT) {
            val views = campaign["views"] as JSONObject
            htmlBuilder.append(views["present"] as String)
        }
        htmlBuilder.append("</div></body></html>")
        webView.loadDataWithBaseURL("", htmlBuilder.toString(), "text/html", "UTF-8", "")
        // A background alpha of 128 out of 255 dims the screen by about half; clickable, the
        // overlay now catches taps meant for the app. The web view stays hidden until
        // onPageLoaded.
        setBackgroundColor(Color.BLACK)
        background.alpha = 128
        isClickable = true
    }

    override fun onCopyCode() {
        // An empty code writes nothing to the clipboard and shows no toast.
        if (couponCode.isEmpty()) {
            Log.d("CampaignLayout", "No Coupon Code")
            return
        }

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("aiDealCouponCode", couponCode)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "Coupon Copied to Clipboard", Toast.LENGTH_SHORT).show()
    }

    override fun onClose() {
        updateOfferState()
        updateDisplay(showCountDown = true, showOffer = false)
    }

    /**
     * Both are revealed only once the page has loaded, so an empty web view never shows.
     */
    override fun onPageLoaded() {
        webView.visibility = VISIBLE
        closeButton.visibility = VISIBLE
    }

    /**
     * Unlike stopCountdown, this leaves the badge visible.
     */
    internal fun cancelCountdown(){
        countdownJob?.cancel()
    }

    /**
     * (true, false) shows the badge with a countdown and clears the overlay; (false, true) shows
     * the coupon and hides the badge; (false, false) hides everything.
     */
    fun updateDisplay(showCountDown: Boolean, showOffer: Boolean) {
        if (showCountDown) startCountdown() else stopCountdown()
        if (showOffer) loadHtml() else resetLayout()

        // The badge position resets only when nothing stays on screen.
        if (!showCountDown && !showOffer) {
            badgeIcon.resetBadgeIconPosition()
        }
    }
}
