/*
 * Feeds touch events to a gesture detector and a scale detector that share one GestureListener. It
 * also attaches scroll listeners that pass each scroll to the AidSocketConnection through
 * recordScroll, with the current time in milliseconds, a height, the view width and the vertical
 * offset. The view type decides what height is sent: a RecyclerView sends its computed scroll
 * range and offset, a WebView its contentHeight, and list and grid views their own on-screen
 * height. Views other than RecyclerView are tracked only on Android M and later, where
 * setOnScrollChangeListener exists; any other view is logged and left untracked.
 */
package com.syleza.sdk.aideal

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.GridView
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.syleza.sdk.LogLevel
import com.syleza.sdk.SdkUtils

internal class GestureTracker (context: Context, private val socket: AidSocketConnection) {
    private val listener = GestureListener()
    private val scaleDetector = ScaleGestureDetector(context, listener)
    private val gestureDetector = GestureDetector(context, listener)

    /**
     * Both detectors see every event, the gesture detector first; callers should pass the whole
     * event stream, starting with ACTION_DOWN, so the detectors can follow each gesture.
     */
    fun handleTouch(ev: MotionEvent) {
        gestureDetector.onTouchEvent(ev)
        scaleDetector.onTouchEvent(ev)
    }


    /**
     * Each call adds another RecyclerView scroll listener, so calling it twice for one
     * RecyclerView reports each scroll twice; for the other types, setOnScrollChangeListener
     * replaces any listener set before, including one the app set.
     */
    fun trackScrollable(view: View?) {
        listener.onView(view)
        if (view is RecyclerView) {
            view.addOnScrollListener(object : RecyclerView.OnScrollListener(){
                private var isFirstScroll = true
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // The first callback is fired on layout, not by the user
                    if (isFirstScroll) {
                        isFirstScroll = false
                        return
                    }
                    socket.recordScroll(System.currentTimeMillis(), recyclerView.computeVerticalScrollRange(), recyclerView.width, recyclerView.computeVerticalScrollOffset())
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                }
            })
        } else if (view is WebView && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            view.setOnScrollChangeListener(object : View.OnScrollChangeListener{
                override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                    val webView = v as WebView
                    socket.recordScroll(System.currentTimeMillis(), webView.contentHeight, webView.width, scrollY)
                }
            })
        } else if (view is ListView && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            view.setOnScrollChangeListener(object : View.OnScrollChangeListener{
                override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                    val listView = v as ListView
                    socket.recordScroll(System.currentTimeMillis(), listView.height, listView.width, scrollY)
                }
            })
        } else if (view is GridView && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            view.setOnScrollChangeListener(object : View.OnScrollChangeListener{
                override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                    val gridView = v as GridView
                    socket.recordScroll(System.currentTimeMillis(), gridView.height, gridView.width, scrollY)
                }
            })
        } else if (view is AbsListView && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // ListView and GridView are AbsListView subclasses already matched above, so this
            // branch covers only other AbsListView types and reports them the same way.
            view.setOnScrollChangeListener(object : View.OnScrollChangeListener{
                override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                    val absListView = v as AbsListView
                    socket.recordScroll(System.currentTimeMillis(), absListView.height, absListView.width, scrollY)
                }
            })
        } else {
            SdkUtils.log(LogLevel.DEBUG, "AIDGestureDetector", "This scrollable is not tracked")
        }
    }
}
