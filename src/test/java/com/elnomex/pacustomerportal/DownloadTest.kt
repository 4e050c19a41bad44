/*
 * Robolectric tests of the WebView download listener in WebViewAct, run against a local HTTP
 * server that records each request's method, Cookie and User-Agent. When Content-Disposition
 * carries a filename, the app itself POSTs to the URL on the AsyncUtils thread, saves the body in
 * the app's Downloads folder, and then opens the file through a FileProvider chooser or shows a
 * toast when no app can open PDFs. A bare attachment goes to the system DownloadManager instead. A
 * name that climbs out of the folder produces no file, toast or activity.
 */
package com.elnomex.pacustomerportal

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.DownloadListener
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    private val body = "report bytes".toByteArray()
    private val received = mutableListOf<String>()
    private lateinit var server: HttpServer
    private lateinit var url: String
    private lateinit var activity: WebViewAct
    private lateinit var listener: DownloadListener

    @Before
    fun start() {
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            received += "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Cookie")} ${exchange.requestHeaders.getFirst("User-Agent")}"
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // FileProvider caches its folder roots for the whole process while each test gets new app
        // folders, so the cache is cleared before the activity builds any content URI.
        TestHost.forgetFileProviderFolders()
        url = "http://127.0.0.1:${server.address.port}/files/report"
        // The cookie is stored before any download so that both download paths can be seen
        // forwarding it.
        CookieManager.getInstance().setCookie(url, "session=abc")
        activity = Robolectric.buildActivity(WebViewAct::class.java).setup().get()
        listener = shadowOf(activity.binding.webview).downloadListener
        shadowOf(activity).clearNextStartedActivities() // the storage permission request
    }

    @After
    fun stop() = server.stop(0)

    // Runs the delayed block of AsyncUtils and waits for its thread to end.
    private fun download(contentDisposition: String) {
        // Simulates the page starting a PDF download with a user agent and the given disposition.
        listener.onDownloadStart(url, "PortalAgent/1.0", contentDisposition, "application/pdf", body.size.toLong())
        // Advances the simulated clock so that work the listener delayed becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Joins every thread named AsyncUtils, each of which quits after its block, waiting at
        // most 10 s per thread.
        Thread.getAllStackTraces().keys.filter { it.name == "AsyncUtils" }.forEach { it.join(10_000) }
    }

    private val downloads get() = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

    @Test
    fun namedFileIsPostedSavedAndOpened() {
        download("attachment; filename=report.pdf")
        assertArrayEquals(body, File(downloads, "report.pdf").readBytes())
        // Exactly one request reached the server: a POST carrying the WebView cookie and the
        // listener's user agent.
        assertEquals(listOf("POST session=abc PortalAgent/1.0"), received)
        // With no app able to view a PDF, the user only gets this toast.
        assertEquals("PDF 파일을 열 수 있는 앱이 없습니다.", ShadowToast.getTextOfLatestToast())

        // Registering a chooser target lets the open step start an activity instead of showing the
        // toast.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } }
        )
        download("attachment; filename=report.pdf")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The viewer gets the file as a content URI under the app's FileProvider authority, typed
        // with the download's MIME type.
        assertEquals("com.elnomex.pacustomerportal.provider", view.data!!.authority)
        assertEquals("application/pdf", view.type)
    }

    @Test
    fun quotedNameWithParametersIsSavedUnderTheName() {
        // The quotes and the trailing parameter are stripped, which leaves report.pdf as the saved
        // name.
        download("attachment; filename=\"report.pdf\"; size=12")
        assertArrayEquals(body, File(downloads, "report.pdf").readBytes())
    }

    @Test
    fun nameLeavingTheDownloadsFolderIsRefused() {
        // The resolved path lies outside Downloads, so nothing is written, shown or started.
        download("attachment; filename=../../escaped.pdf")
        assertFalse(File(downloads, "../../escaped.pdf").exists())
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun systemDownloadIsEnqueuedPolledAndReported() {
        // Without filename=, the DownloadManager path is taken, and both the title and the target
        // name fall back to the URL's last segment, report.
        download("attachment")
        val manager = activity.getSystemService(DownloadManager::class.java)
        // activity.downloadId holds the id that enqueue returned, which is used here to find the
        // queued request.
        val request = shadowOf(shadowOf(manager).getRequest(activity.downloadId))
        assertEquals("report", request.title)
        assertEquals("Downloading File", request.description)
        assertTrue(request.destination.path!!.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/report"))
        // The headers come from the cookie store and the listener's user agent, in this order.
        assertEquals(
            listOf("Cookie" to "session=abc", "User-Agent" to "PortalAgent/1.0"),
            request.requestHeaders.map { it.first to it.second }
        )

        // Setting a total size and letting 2 s pass gives the app's progress polling a request to
        // read before it completes.
        request.totalSize = body.size.toLong()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // A completion broadcast carrying the matching id is what produces the success toast.
        activity.sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, activity.downloadId)
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Download Success", ShadowToast.getTextOfLatestToast())
    }
}
