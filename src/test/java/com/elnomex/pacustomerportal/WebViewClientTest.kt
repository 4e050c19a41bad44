/*
 * Tests for the WebViewClient that WebViewAct puts on its WebView, calling its callbacks directly
 * with hand-built requests, errors and responses. Results are read from three places: the shadow
 * WebView's last loaded URL, the intents the activity starts, and the visibility of the binding's
 * progress bar, WebView and offline view. launch runs before every test, so each case starts from
 * a freshly set-up activity whose WebView has already loaded the login page. That is why lastUrl
 * still returns login whenever a callback loads nothing.
 */
package com.elnomex.pacustomerportal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewClientTest {

    private val login = "https://order.example/front/login.html"
    private val orders = "https://order.example/front/orders.html"
    private lateinit var binding: com.elnomex.pacustomerportal.databinding.ActivityWebviewBinding
    private lateinit var webView: WebView
    private lateinit var client: WebViewClient

    @Before
    fun launch() {
        binding = Robolectric.buildActivity(WebViewAct::class.java).setup().get().binding
        webView = binding.webview
        client = shadowOf(webView).webViewClient
    }

    /**
     * Builds a fake GET request where only the URL and the main-frame flag change; the flag tells
     * a page load apart from a subresource such as an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Only the error code matters to the client; the description exists just to complete the fake.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    private fun lastUrl() = shadowOf(webView).lastLoadedUrl

    @Test
    fun linksLoadInTheSameWebViewWithProgressWhileLoading() {
        // A return of true means the client handled the link itself, which it does by loading it
        // into this same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(orders)))
        assertEquals(orders, lastUrl())

        // The favicon argument is null here; only the visibility changes are checked.
        client.onPageStarted(webView, orders, null)
        assertEquals(View.VISIBLE, binding.progress.visibility)
        assertEquals(View.GONE, binding.incNetworkView.root.visibility)
        client.onPageFinished(webView, orders)
        assertEquals(View.GONE, binding.progress.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun outsideLinksOpenInAnotherApp() {
        val activity = shadowOf(webView.context as Activity)
        activity.clearNextStartedActivities() // the storage permission request
        // For a link to another host the client still returns true, but it loads nothing, so the
        // last URL stays login, and it starts an ACTION_VIEW intent for the link instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/page")))
        assertEquals(login, lastUrl())
        val view = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://elsewhere.example/page", view.dataString)
    }

    @Test
    fun offlineScreenOffersHomeAndRefresh() {
        // Neither a code other than host lookup on the main frame nor a host-lookup error on a
        // subresource brings up the offline view; only the main-frame host-lookup failure at 145
        // does.
        client.onReceivedError(webView, request(login), error(-1))
        client.onReceivedError(webView, request("https://order.example/front/logo.png", mainFrame = false), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, binding.incNetworkView.root.visibility)

        client.onReceivedError(webView, request(login), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.VISIBLE, binding.incNetworkView.root.visibility)

        // Loading orders first makes the Home button's effect visible as a change back to login.
        webView.loadUrl(orders)
        binding.incNetworkView.btnHome.performClick()
        assertEquals(login, lastUrl())

        // With orders pushed as a history entry, Refresh ends with orders loaded again once the
        // main looper has run its posted work.
        shadowOf(webView).pushEntryToHistory(orders)
        binding.incNetworkView.btnRefresh.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(orders, lastUrl())
    }

    @Test
    fun httpErrorsOfTheMainFrameLoadTheErrorPages() {
        // Loads the URL first, so when the client ignores the error the returned last URL is still
        // that URL.
        fun answer(url: String, status: Int, mainFrame: Boolean = true): String? {
            webView.loadUrl(url)
            val response = WebResourceResponse("text/html", "utf-8", status, "Status $status", emptyMap(), null)
            client.onReceivedHttpError(webView, request(url, mainFrame), response)
            return lastUrl()
        }
        // Traced here: 404 and 200 both give error400.html, while 503 gives error500.html.
        assertEquals("file:///android_asset/error400.html", answer(orders, 404))
        assertEquals("file:///android_asset/error500.html", answer(orders, 503))
        assertEquals("file:///android_asset/error400.html", answer(orders, 200))
        // A failing subresource leaves the page as it is, even with status 500.
        assertEquals(orders, answer(orders, 500, mainFrame = false))
        // AssetManager.open throws if an asset is missing, so this confirms that both error pages
        // ship with the app.
        listOf("error400.html", "error500.html").forEach { webView.context.assets.open(it).close() }
    }

    @Test
    fun badCertificatesCancelTheLoad() {
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        // The SslError is null, so the client cancels without reading any detail of the error.
        client.onReceivedSslError(webView, handler, null)
        assertTrue(cancelled)
    }
}
