package com.elnomex.pacustomerportal

import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * The JavaScript bridge that WebViewAct adds to its WebView as "legacyApp".
 */
class WebViewInterface(private val activity: WebViewAct, webView: WebView) {

    // Called from the page on a WebView thread; the scanner is started on the UI thread.
    @JavascriptInterface
    fun showBarcode() {
        activity.runOnUiThread { activity.showBarcode() }
    }
}
