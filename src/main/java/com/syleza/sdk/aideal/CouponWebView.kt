/*
 * Shows a coupon page in a WebView and registers itself with page scripts as the AiDeal object, so
 * page JavaScript can call close and copyCode, which are passed on to the Listener on the main
 * thread. When a page finishes loading, the bundled campaign-controller.js asset is run and the
 * coupon code is injected if it is not empty. The width is then set to 280 via SdkUtils.toPixels
 * and, on KitKat and later, replaced by the width the page reports, before onPageLoaded is called.
 * The view's parent must be a RelativeLayout, because its layout parameters are cast to that type.
 */
package com.syleza.sdk.aideal

import android.content.Context
import android.os.Build
import android.os.Handler
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.syleza.sdk.SdkUtils
import java.io.InputStream

internal class CouponWebView(context: Context, private val couponCode: String, private val listener: Listener) : WebView(context) {

    // Consumes long clicks so no text selection or context menu appears
    object NoLongClickListener : View.OnLongClickListener {

        override fun onLongClick(v: View?): Boolean {
            return true
        }
    }

    init {
        isLongClickable = true
        setupWebView()
        setOnLongClickListener(NoLongClickListener)
    }

    /**
     * Page JavaScript calls this on a WebView background thread, so the listener call is posted to
     * the main looper, where view work is allowed.
     */
    @JavascriptInterface
    fun close() {
        Handler(context.mainLooper).post {
            listener.onClose()
        }
    }

    @JavascriptInterface
    fun copyCode() {
        Handler(context.mainLooper).post {
            listener.onCopyCode()
        }
    }

    private fun setupWebView() {
        addJavascriptInterface(this, "AiDeal")
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptEnabled = true
        webChromeClient = WebChromeClient()
        webViewClient = object : WebViewClient(){
            override fun onPageFinished(view: WebView, url: String) {
                val script = context.assets.open("campaign-controller.js")
                view.loadUrl("javascript: ${script.readStream()}")

                if (couponCode.isNotEmpty()){
                    view.loadUrl("javascript: window.injectCouponCode('${couponCode.escapeQuotes()}')")
                }
                val layoutParams = layoutParams as RelativeLayout.LayoutParams
                layoutParams.width = SdkUtils.toPixels(280)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript("window.getOffsetWidth()", object : ValueCallback<String>{
                        override fun onReceiveValue(value: String?) {
                            if (value != null) {
                                layoutParams.width = SdkUtils.toPixels(Integer.parseInt(value))
                                view.requestLayout()
                            }
                        }
                    })
                }
                listener.onPageLoaded()
                super.onPageFinished(view, url)
            }
        }
    }

    private fun InputStream.readStream(): String = bufferedReader(Charsets.UTF_8).use { it.readText() }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again; for example a'b\c becomes a\'b\\c and stays one string inside the
     * single-quoted injectCouponCode argument.
     */
    private fun String.escapeQuotes() = replace("\\", "\\\\").replace("'", "\\'")

    interface Listener {
        fun onPageLoaded()
        fun onClose()
        fun onCopyCode()
    }

}
