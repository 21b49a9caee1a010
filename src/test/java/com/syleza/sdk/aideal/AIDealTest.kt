/*
 * Robolectric tests of the AIDeal campaign flow. Pages opened with AID.initPage report over a
 * socket namespace on the stub server. A campaign taken from the served config and views plays as
 * a coupon web view, a badge and a present view. Conversions and scrolls go out as socket events.
 * setUp serves the tracker's config and campaign files plus the campaign that the namespace hands
 * out, then initializes the SDK with the test key. Most tests open pages through page() and then
 * read the campaign state that CacheStorage keeps between pages.
 */
package com.syleza.sdk.aideal

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syleza.sdk.SdkUtils
import com.syleza.sdk.TestSdk
import com.syleza.stubs.StubServer
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AIDealTest {
    /**
     * Socket events are recorded with this namespace as their host and the event name as what.
     * That is why TestSdk.await(fleet, name) finds them.
     */
    private val fleet = "visitor-fleet.example/" + TestSdk.AID_KEY
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        TestSdk.reset()
        server = TestSdk.server()
        TestSdk.serve("f1.tracker.example/api/v1/${TestSdk.AID_KEY}/config.json", CONFIG)
        TestSdk.serve("f1.tracker.example/api/v1/${TestSdk.AID_KEY}/campaign.json", CAMPAIGN)
        // Element 11, served here with its coupon code, is the campaign every page gets unless a
        // test serves another.
        TestSdk.serve("$fleet/campaign.json", """{"element_id":11,"coupon_code":"SAVE10"}""")
        AID.initSDK(app, TestSdk.AID_KEY)
    }

    /** Opens a new page of the given type and waits for its init. */
    private fun page(type: AIDPageType, expectLayout: Boolean = true): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Clearing first makes the await below match this page's init rather than an earlier
        // page's.
        server.clear()
        AID.initPage(activity, type, null, false, 1200f, null)
        assertNotNull(TestSdk.await(fleet, "init"))
        // A CONVERSION page gets no layout, so callers pass false. idleUntil gives up after 10 s
        // without failing, so a missing layout surfaces later at the caller's !!.
        TestSdk.idleUntil { !expectLayout || layoutOf(activity) != null }
        return activity
    }

    private fun layoutOf(activity: Activity): CampaignLayout? {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<CampaignLayout>().firstOrNull()
    }

    private fun <T : View> child(layout: CampaignLayout, type: Class<T>): T =
        type.cast((0 until layout.childCount).map { layout.getChildAt(it) }.first { type.isInstance(it) })

    private fun state() = CacheStorage.getInstance()!!.getCampaignState()

    @Test
    fun aCampaignGoesFromCouponToBadgeToPresentAndEndsAtConversion() {
        val first = page(AIDPageType.ITEM)
        val init = JSONObject(server.await(fleet, "init", 0).body)
        assertEquals("ITEM", init.getJSONArray("page_types").getString(0))
        assertNotNull(TestSdk.await(fleet, "campaign_receive"))
        // Element 11 has a control percent of 0, so is_control is false and the first ITEM page
        // enters FIRST_OFFER.
        assertFalse(JSONObject(TestSdk.await(fleet, "save_campaign").body).getBoolean("is_control"))
        assertEquals(CampaignState.FIRST_OFFER, state())
        assertTrue(CacheStorage.getInstance()!!.getString("aiDealConfig")!!.contains("campaignObjectsByElementId"))

        // The coupon: the test plays the page reporting loaded and its copy and close controls.
        val layout = layoutOf(first)!!
        val coupon = child(layout, CouponWebView::class.java)
        // The test plays the web view's part. Finishing the page makes the coupon visible, and the
        // width reported by the page's script, 300, becomes the coupon's width in pixels.
        shadowOf(coupon).webViewClient.onPageFinished(coupon, "")
        assertEquals(View.VISIBLE, coupon.visibility)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(coupon).lastEvaluatedJavascriptCallback.onReceiveValue("300")
        assertEquals(SdkUtils.toPixels(300), coupon.layoutParams.width)
        assertTrue("the page's own width is laid out", coupon.isLayoutRequested)
        // The served coupon code reaches the page through a loaded URL.
        assertTrue(shadowOf(coupon).lastLoadedUrl.contains("injectCouponCode('SAVE10')"))
        coupon.copyCode()
        shadowOf(Looper.getMainLooper()).idle()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("SAVE10", clipboard.primaryClip!!.getItemAt(0).text)
        // Closing the coupon moves the state to OFFER and shows the badge. With countdown_lang en,
        // the countdown text ends in min.
        coupon.close()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CampaignState.OFFER, state())
        val badge = child(layout, CampaignBadgeView::class.java)
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals(View.GONE, coupon.visibility)
        assertTrue(badge.text.text.toString(), badge.text.text.endsWith("min"))
        // Clicking the badge reopens the coupon over a clickable backdrop, and clicking the
        // backdrop closes it again.
        badge.performClick()
        assertTrue("the coupon is back over the dimmed backdrop", layout.isClickable)
        layout.performClick()
        assertFalse(layout.isClickable)

        // Later pages show the badge; the cart shows the present view, then the badge again.
        val second = page(AIDPageType.ITEM)
        // Later ITEM pages keep showing the badge. CART moves the state to FIRST_PRESENT with a
        // clickable backdrop. The next ITEM page moves it to PRESENT with the NOTICE badge, and
        // CONVERSION disables the campaign and adds no layout.
        assertEquals(View.VISIBLE, child(layoutOf(second)!!, CampaignBadgeView::class.java).visibility)
        val cart = page(AIDPageType.CART)
        assertEquals(CampaignState.FIRST_PRESENT, state())
        assertTrue(layoutOf(cart)!!.isClickable)
        val after = page(AIDPageType.ITEM)
        assertEquals(CampaignState.PRESENT, state())
        assertEquals("NOTICE", child(layoutOf(after)!!, CampaignBadgeView::class.java).text.text.toString())
        val done = page(AIDPageType.CONVERSION, false)
        assertEquals(CampaignState.DISABLED, state())
        assertNull(layoutOf(done))

        val items = arrayListOf(AIDConversionItem("p1", "Shoe", null, 60.0, 2))
        // The conversion event carries the coupon codes and items passed in here.
        AID.sendConversionInfo(AIDConversionInfo("o1", "order", arrayListOf("SAVE10"), 2, 120.0, items))
        val conversion = JSONObject(TestSdk.await(fleet, "conversion").body)
        assertEquals("SAVE10", conversion.getJSONArray("coupon_codes").getString(0))
        assertEquals("p1", conversion.getJSONArray("items").getJSONObject(0).getString("id"))
    }

    @Test
    fun theNextPageSendsTheCachedIdsAndAnOlderPagesStopDoesNothing() {
        val first = page(AIDPageType.UNINTERESTED)
        // Even an UNINTERESTED page is expected to cache a session id.
        TestSdk.idleUntil { CacheStorage.getInstance()!!.getString("aiDealSid") != null }
        val sid = CacheStorage.getInstance()!!.getString("aiDealSid")
        assertNotNull(sid)
        // Touches are observed by wrapping the window callback.
        assertTrue(first.window.callback is TouchTrackingWindowCallback)
        first.window.callback.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        val second = page(AIDPageType.EMPTY)
        val init = JSONObject(server.await(fleet, "init", 0).body)
        // The second page's init sends the cached sid, and an EMPTY page reports no page types.
        assertEquals(sid, init.getString("sid"))
        assertEquals(0, init.getJSONArray("page_types").length())
        // Stopping the older page leaves the second page's hash code as the current page. Stopping
        // the current page after a campaign arrives sets it to -1 once the looper runs.
        AID.stopPage(first)
        assertEquals(second.hashCode(), CacheStorage.getInstance()!!.getInt("aiDealCurrentPage"))
        AID.onCampaignReceived(JSONObject("""{"element_id":11}"""))
        AID.stopPage(second)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(-1, CacheStorage.getInstance()!!.getInt("aiDealCurrentPage"))
    }

    @Test
    fun scrollsOfTheTrackedListAreSentInBatches() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(TextView(parent.context).apply { height = 200 }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = 100
        }
        // The list has 100 rows of 200 px and is laid out before initPage tracks it, so it can
        // scroll by 400.
        activity.setContentView(list)
        shadowOf(Looper.getMainLooper()).idle()
        AID.initPage(activity, AIDPageType.UNINTERESTED, list, false, null, null)
        assertNotNull(TestSdk.await(fleet, "init"))
        list.scrollBy(0, 100)
        // The pause puts more than 30 ms between the two scrolls. The rules test expects a scroll
        // that follows the previous one within 30 ms to be dropped.
        Thread.sleep(60)
        list.scrollBy(0, 300)
        // Three seconds of looper time let the batch go. The last entry's value at index 5 is
        // expected to be 400, the sum of both scrolls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val batch = JSONArray(TestSdk.await(fleet, "user_behavior").body)
        assertEquals(400, JSONArray(batch.getString(batch.length() - 1)).getInt(5))
    }

    @Test
    fun aUserInTheControlGroupSeesNothingAndTheCountdownEndDisablesTheOffer() {
        val activity = page(AIDPageType.UNINTERESTED)
        AID.resetSessionState()
        // Element 12 has a control percent of 100. The state still reaches FIRST_OFFER and
        // is_control is true, but the coupon stays hidden and no backdrop is shown.
        AID.onCampaignReceived(JSONObject("""{"element_id":12}"""))
        TestSdk.idleUntil { state() == CampaignState.FIRST_OFFER }
        assertTrue(JSONObject(TestSdk.await { it.what == "save_campaign" && it.body.contains("12") }.body).getBoolean("is_control"))
        assertEquals(View.GONE, child(layoutOf(activity)!!, CouponWebView::class.java).visibility)
        assertFalse(layoutOf(activity)!!.isClickable)

        AID.resetSessionState()
        assertEquals(CampaignState.DEFAULT, state())
        AID.onCampaignReceived(JSONObject("""{"element_id":11}"""))
        TestSdk.idleUntil { layoutOf(activity)!!.isClickable }
        // After the reset, element 11 plays normally. The countdown is set to 1 before the coupon
        // closes, and after 1.1 s of real time and 2 s of looper time the offer is expected to be
        // DISABLED.
        AID.setOfferCountDownTime(1)
        child(layoutOf(activity)!!, CouponWebView::class.java).close()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(CampaignState.DISABLED, state())
    }

    @Test
    fun anElementWithoutVariablesOrTimerStillOffersAndAResetAfterTheStopClearsTheSession() {
        // Element 13 has no variables, yet it still reaches FIRST_OFFER and caches an offer end
        // time. A reset after its page stops returns the state to DEFAULT.
        TestSdk.serve("$fleet/campaign.json", """{"element_id":13}""")
        val first = page(AIDPageType.ITEM)
        assertEquals(CampaignState.FIRST_OFFER, state())
        assertNotNull(CacheStorage.getInstance()!!.getLong("aiDealOfferEndTime"))
        AID.stopPage(first)
        AID.resetSessionState()
        assertEquals(CampaignState.DEFAULT, state())

        // Element 14 sets enables_timer to false, so closing its coupon gives OFFER and the badge
        // stays visible.
        TestSdk.serve("$fleet/campaign.json", """{"element_id":14}""")
        val layout = layoutOf(page(AIDPageType.ITEM))!!
        child(layout, CouponWebView::class.java).close()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CampaignState.OFFER, state())
        assertEquals("without a timer the badge stays", View.VISIBLE, child(layout, CampaignBadgeView::class.java).visibility)
    }

    @Test
    fun rulesOfTheStateMachineControlGroupCacheTimerAndScrolls() {
        val cache = CacheStorage.getInstance()!!
        val socket = AidSocketConnection.getOrCreate(TestSdk.AID_KEY)
        val player = CampaignPlayer(cache, socket, JSONObject(), JSONObject(), JSONObject())
        // For indexes 0 to 99, a second argument of 0 puts no one in the control group, 100 puts
        // everyone in it, and 10 puts exactly ten in it. Repeating a call gives the same answer.
        assertFalse((0 until 100).any { player.isInControlGroup(5, 0, it) })
        assertTrue((0 until 100).all { player.isInControlGroup(5, 100, it) })
        assertEquals(10, (0 until 100).count { player.isInControlGroup(5, 10, it) })
        assertEquals(player.isInControlGroup(7, 30, 42), player.isInControlGroup(7, 30, 42))

        // nextState is private, so it is reached by reflection.
        val next = CampaignPlayer::class.java.getDeclaredMethod("nextState", CampaignState::class.java, AIDPageType::class.java)
        next.isAccessible = true
        fun n(s: CampaignState, t: AIDPageType) = next.invoke(player, s, t)
        // From DEFAULT, CART_FORM disables the campaign. READY ignores CART but moves to
        // FIRST_OFFER on ITEM. OFFER moves to FIRST_PRESENT on CART_FORM, and FIRST_PRESENT moves
        // to PRESENT on ITEM. CONVERSION disables PRESENT, and DISABLED stays disabled.
        assertEquals(CampaignState.DISABLED, n(CampaignState.DEFAULT, AIDPageType.CART_FORM))
        assertEquals(CampaignState.READY, n(CampaignState.READY, AIDPageType.CART))
        assertEquals(CampaignState.FIRST_OFFER, n(CampaignState.READY, AIDPageType.ITEM))
        assertEquals(CampaignState.FIRST_PRESENT, n(CampaignState.OFFER, AIDPageType.CART_FORM))
        assertEquals(CampaignState.PRESENT, n(CampaignState.FIRST_PRESENT, AIDPageType.ITEM))
        assertEquals(CampaignState.DISABLED, n(CampaignState.PRESENT, AIDPageType.CONVERSION))
        assertEquals(CampaignState.DISABLED, n(CampaignState.DISABLED, AIDPageType.ITEM))

        // A negative lifetime stores a key as already expired. Shrinking the session time to -1
        // expires the sid, and raising it to 3600 does not bring an expired sid back.
        cache.put("gone", "x", -1)
        assertNull(cache.getString("gone"))
        cache.put("aiDealSid", "s1", 1)
        AID.setSessionExtendTime(-1)
        assertNull(cache.getString("aiDealSid"))
        cache.put("aiDealSid", "s2", -1)
        AID.setSessionExtendTime(3600)
        assertNull("an expired key stays absent", cache.getString("aiDealSid"))

        val badge = CampaignBadgeView(app, "#ff4646", null, "", Language.JAPANESE)
        // 3,725,000 ms is 1 h 2 min 5 s. Japanese shows whole minutes (62), and below one minute
        // it shows seconds (45). An unknown code and a bad colour give the 01:02:05 form.
        badge.updateTimer(3_725_000)
        assertEquals("残62分", badge.text.text.toString())
        badge.updateTimer(45_000)
        assertEquals("残45秒", badge.text.text.toString())
        val universal = CampaignBadgeView(app, "bad colour", null, "", Language.fromCode("XX"))
        universal.updateTimer(3_725_000)
        assertEquals("01:02:05", universal.text.text.toString())
        assertEquals(Language.ENGLISH, Language.fromCode("EN"))

        socket.connect(object : AidSocketConnection.CampaignListener {
            override fun onConnect() {}
            override fun onReply(reply: JSONObject) {}
            override fun onReceive(campaign: JSONObject) {}
        })
        // The four scrolls fall at 10,000, 10,030, 10,100 and 13,100 ms. The batch is expected to
        // hold the first, third and fourth, with 200 and then 0 at index 7 of the last two.
        socket.recordScroll(10_000, 0, 0, 100)
        socket.recordScroll(10_030, 0, 0, 200)
        socket.recordScroll(10_100, 0, 0, 300)
        socket.recordScroll(13_100, 0, 0, 900)
        val batch = JSONArray(TestSdk.await(fleet, "user_behavior").body)
        assertEquals("the 30 ms event is dropped; the 3 s one sends at once", 3, batch.length())
        assertEquals(200, JSONArray(batch.getString(1)).getInt(7))
        assertEquals(0, JSONArray(batch.getString(2)).getInt(7))
        socket.disconnect()
    }

    companion object {
        /**
         * Element 11 is an ordinary offer with an English countdown and a limit of 120. Element 12
         * puts every user in the control group, 13 has no variables, and 14 turns its timer off.
         */
        const val CONFIG = """{"campaignObjectsByElementId":{
            "11":{"campaign_id":5,"campaign_control_percent":0,"variables":{"limit":120,"countdown_lang":"en"}},
            "12":{"campaign_id":6,"campaign_control_percent":100,"variables":{"limit":120}},
            "13":{"campaign_id":7,"campaign_control_percent":0},
            "14":{"campaign_id":8,"campaign_control_percent":0,"variables":{"enables_timer":false}}}}"""
        /**
         * For each element, this gives the CSS and the HTML of its offer and present views.
         */
        const val CAMPAIGN = """{"11":{"css":".c{}","views":{"offer":"<p class='zc-copy'>OFFER</p>","present":"<p>PRESENT</p>"}},
            "12":{"css":"","views":{"offer":"<p>X</p>","present":"<p>Y</p>"}},
            "13":{"css":"","views":{"offer":"<p>X</p>","present":"<p>Y</p>"}},
            "14":{"css":"","views":{"offer":"<p>X</p>","present":"<p>Y</p>"}}}"""
    }
}
