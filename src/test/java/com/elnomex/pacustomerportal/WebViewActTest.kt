/*
 * Robolectric tests that run WebViewAct through create, start and resume, then check both outcomes
 * of its start-up check. With the default shadow package manager, the activity asks for the two
 * storage permissions. It then sets up its WebView with JavaScript, DOM storage and a
 * WebViewInterface bridge, and loads the login page. When one extra package is installed before
 * launch, it shows a BasicConfirmDialog instead, loads no URL, and finishes once the dialog is
 * confirmed.
 */
package com.elnomex.pacustomerportal

import android.Manifest
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.elnomex.pacustomerportal.util.popup.BasicConfirmDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebViewActTest {

    @Test
    fun unrootedDeviceOpensThePortal() {
        val activity = Robolectric.buildActivity(WebViewAct::class.java).setup().get()
        val webView = activity.binding.webview

        // assertArrayEquals checks order too, so the write permission must be requested before the
        // read permission.
        assertArrayEquals(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // Page scripts reach the bridge through the name legacyApp.
        assertTrue(shadowOf(webView).getJavascriptInterface("legacyApp") is WebViewInterface)
        assertEquals("https://order.example/front/login.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun rootedDeviceIsRefused() {
        // The install must come before buildActivity, because setup runs the whole start-up
        // sequence, including the check that looks for this package.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })
        val activity = Robolectric.buildActivity(WebViewAct::class.java).setup().get()

        val dialog = ShadowDialog.getLatestDialog() as BasicConfirmDialog
        assertTrue(dialog.isShowing)
        assertEquals("Warning", dialog.findViewById<TextView>(R.id.tv_title)!!.text.toString())
        assertEquals("It cannot run on devices with OS tampering.", dialog.findViewById<TextView>(R.id.tv_desc)!!.text.toString())
        assertEquals("Confirm", dialog.findViewById<TextView>(R.id.btn_ok)!!.text.toString())
        // The refusal dialog has a single button, so the cancel button is hidden.
        assertEquals(View.GONE, dialog.findViewById<TextView>(R.id.btn_cancel)!!.visibility)
        // A null last URL shows that no page was loaded at all.
        assertNull(shadowOf(activity.binding.webview).lastLoadedUrl)

        dialog.findViewById<TextView>(R.id.btn_ok)!!.performClick()
        // This runs any work the click posted to the main looper before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
