/*
 * Draggable badge made of a rounded colored square, an icon downloaded off the main thread, and a
 * countdown label stacked in that order. Its last dragged position is held in companion fields
 * shared by every instance in the process. On creation, the badge falls back to a default spot
 * near the bottom-left of the screen only when no position is stored yet. onTouchEvent moves the
 * view under the finger, keeps it inside the parent, and counts movement beyond the touch slop as
 * a drag that updates the stored position; without a drag, lifting the finger performs a click.
 * updateTimer turns the remaining milliseconds into a label in the chosen language.
 */
package com.syleza.sdk.aideal

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.syleza.sdk.ImageDownloader
import com.syleza.sdk.SdkUtils
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CampaignBadgeView(
    context: Context,
    private val baseColor: String?,
    presentText: String?,
    private val iconUrl: String,
    private val messageLang: Language
) : RelativeLayout(context) {
    val presentText: String
    val text = TextView(context)

    private val iconView = ImageView(context)

    private val badgeBackground = View(context)
    /**
     * Starting view position, captured on ACTION_DOWN.
     */
    private var dragStartX = 0f
    private var dragStartY = 0f

    /**
     * Screen coordinates of the down event. Raw values are used because the view itself moves
     * during the drag, which would shift any view-local coordinates.
     */
    private var touchDownRawX = 0f
    private var touchDownRawY = 0f

    private var dragging = false
    /**
     * Minimum gap, in pixels, kept between the badge and every edge of its parent while it is
     * dragged.
     */
    private val edgeMargin = SdkUtils.dpToPx(10)

    /**
     * Reads the companion fields, so it reports the last position saved by any badge, not
     * necessarily this view's current x and y.
     */
    val badgeIconPosition: Pair<Float, Float>
        get() = Pair(badgeX, badgeY)

    init {
        this.presentText = presentText ?: "NOTICE"
        // When a position is already stored, init leaves x and y untouched; setPosition is what
        // applies a stored pair.
        if (badgeIconPosition.first == 0f && badgeIconPosition.second == 0f) {
            resetBadgeIconPosition()
        }
        setupBackground()
        addIconView()
        addTimerText()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragStartX = x
                dragStartY = y
                touchDownRawX = event.rawX
                touchDownRawY = event.rawY
            }

            MotionEvent.ACTION_MOVE -> {
                // Example: down at rawX 100 with view x 50, then a move to rawX 130, gives dx 30
                // and newX 80.
                val dx = event.rawX - touchDownRawX
                val dy = event.rawY - touchDownRawY
                var newX = dragStartX + dx
                var newY = dragStartY + dy
                if (newX < edgeMargin) newX = edgeMargin.toFloat()
                if (newY < edgeMargin) newY = edgeMargin.toFloat()
                // This clamp needs the parent to be a View. Example: parent width 1080, badge
                // width 180, margin 30 give a maximum x of 870.
                if (newX > (parent as View).width - width - edgeMargin) {
                    newX = (((parent as View).width - width - edgeMargin).toFloat())
                }
                if (newY > (parent as View).height - height - edgeMargin) {
                    newY = (((parent as View).height - height - edgeMargin).toFloat())
                }
                x = newX
                y = newY

                // If user moved more than a tiny bit → it's a drag
                if (hypot(dx.toDouble(), dy.toDouble()) > ViewConfiguration.get(context).scaledTouchSlop) {
                    // dx and dy are measured from the down point, so once the slop is exceeded the
                    // gesture stays a drag until UP or CANCEL. The view follows every move, but
                    // the position is only saved while dragging.
                    dragging = true
                }
                if (dragging) {
                    setBadgeIconPosition(newX, newY)
                }
            }

            MotionEvent.ACTION_UP -> {
                if (!dragging) {
                    // A click fires only if the finger never went beyond the slop during the
                    // gesture.
                    performClick()
                }
                dragging = false
            }

            MotionEvent.ACTION_CANCEL -> dragging = false
        }
        // Every event is consumed so the badge receives the whole gesture.
        return true
    }

    private fun setupBackground() {
        this.setBackgroundColor(Color.TRANSPARENT)
        // Red is used whenever baseColor cannot be parsed, including when it is null.
        var color = Color.RED
        try {
            color =
                Color.parseColor(this.baseColor)
        } catch (e: Exception) {
            Log.e("CampaignLayout", "updateBadge -> baseColor", e)
        }
        // The eight radii are the x and y radius of each of the four corners, all 20 px. Older
        // APIs get a plain square without rounded corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadii = FloatArray(8) { 20f }
                setColor(color)
            }
            badgeBackground.background = drawable
        } else {
            badgeBackground.setBackgroundColor(color)
        }

        // A 60dp square pinned to the bottom of the badge.
        val bgSize = SdkUtils.dpToPx(60)
        val bgParams = LayoutParams(
            bgSize,
            bgSize
        ).apply { addRule(ALIGN_PARENT_BOTTOM) }
        addView(badgeBackground, bgParams)
    }

    private fun addIconView() {
        // FIT_END draws the image against the bottom of the 40dp-wide slot, which sits 20dp above
        // the badge bottom.
        iconView.scaleType = ImageView.ScaleType.FIT_END
        val imageParams = LayoutParams(SdkUtils.dpToPx(40), LayoutParams.MATCH_PARENT).apply {
            addRule(CENTER_HORIZONTAL)
            addRule(ALIGN_PARENT_BOTTOM)
            bottomMargin = SdkUtils.dpToPx(20)
        }
        addView(iconView, imageParams)
        // The download runs on IO through loadBitmap and the result is applied on Main. A null
        // bitmap leaves the icon empty.
        GlobalScope.launch(Dispatchers.Main) {
            iconView.setImageBitmap(loadBitmap(iconUrl))
        }
    }

    private suspend fun loadBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
        ImageDownloader.downloadBitmap(context, url)
    }

    private fun addTimerText() {
        // Placeholder text, shown until updateTimer is first called.
        text.text = "60:00"
        text.setTextColor(Color.WHITE)
        text.textSize = 12f
        text.setTypeface(Typeface.DEFAULT_BOLD)
        text.gravity = Gravity.CENTER
        val textWidth = SdkUtils.dpToPx(60)
        val textParams = LayoutParams(
            textWidth,
            SdkUtils.dpToPx(14)
        ).apply {
            addRule(ALIGN_PARENT_BOTTOM)
            // A 60x14dp strip, 5dp above the bottom, overlapping the lower part of the background
            // square.
            bottomMargin = SdkUtils.dpToPx(5)
        }
        addView(
            text, textParams
        )
    }

    fun updateTimer(millis: Long) {
        // Example: 3,725,000 ms gives 3725 s, then seconds 5, minutes 2 and hours 1. That shows as
        // "01:02:05" for UNIVERSAL, "残62分" for JAPANESE and "62min" for ENGLISH. hours is reduced
        // mod 60.
        val totalSeconds = millis / 1000
        val seconds = totalSeconds % 60
        val totalMinutes = totalSeconds / 60
        val minutes = totalMinutes % 60
        val hours = totalMinutes / 60 % 60
        val hoursText = hours.toString().padStart(2, '0')
        val minutesText = minutes.toString().padStart(2, '0')
        val secondsText = seconds.toString().padStart(2, '0')
        val totalMinutesText = (hours * 60 + minutes).toString().padStart(2, '0')
        val text = when (messageLang) {
            Language.UNIVERSAL -> {
                formatHms(hours, hoursText, minutesText, secondsText)
            }

            Language.JAPANESE -> {
                formatJapaneseRemaining(hours * 60 + minutes, totalMinutesText, secondsText)
            }

            Language.ENGLISH -> {
                formatMinSec(hours * 60 + minutes, totalMinutesText, secondsText)
            }
        }

        this.text.text = text
    }

    private fun formatHms(
        hours: Long,
        hoursText: String,
        minutesText: String,
        secondsText: String
    ): String {
        // Under one hour, only minutes and seconds are shown, e.g. "59:30".
        return if (hours > 0) "$hoursText:$minutesText:$secondsText" else "$minutesText:$secondsText"
    }

    private fun formatJapaneseRemaining(
        totalMinutes: Long,
        totalMinutesText: String,
        secondsText: String
    ): String {
        // Under one minute, the seconds are shown instead, e.g. 45,000 ms gives "残45秒".
        return if (totalMinutes > 0) "残${totalMinutesText}分" else "残${secondsText}秒"
    }

    private fun formatMinSec(
        totalMinutes: Long,
        totalMinutesText: String,
        secondsText: String
    ): String {
        // Under one minute, the seconds are shown, e.g. 45,000 ms gives "45sec".
        return if (totalMinutes > 0) "${totalMinutesText}min" else "${secondsText}sec"
    }

    /**
     * Moves the view only. The stored companion position is left unchanged.
     */
    fun setPosition(position: Pair<Float, Float>) {
        this.x = position.first
        this.y = position.second
    }

    fun resetBadgeIconPosition() {
        // Uses the full-screen height from the system metrics, not the parent's height. Example: a
        // height of 2400 and 180dp = 540 px give y 1860.
        val displayMetrics = Resources.getSystem().displayMetrics
        val bottomOffset = SdkUtils.dpToPx(180)
        val horizontalPadding = SdkUtils.dpToPx(10)

        x = horizontalPadding.toFloat()
        y = (displayMetrics.heightPixels - bottomOffset).toFloat()

        setBadgeIconPosition(x, y)
    }

    private fun setBadgeIconPosition(x: Float, y: Float) {
        badgeX = x
        badgeY = y
    }

    companion object {
        /**
         * Shared by all badges in the process, so a new badge starts where the last one was
         * dragged.
         */
        private var badgeX = 0f
        private var badgeY = 0f
    }
}
