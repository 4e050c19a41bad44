package com.elnomex.pacustomerportal

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageUploadTest {

    private lateinit var activity: WebViewAct
    /**
     * Starts as an empty array so that a delivered null can be told apart from no delivery at all.
     */
    private var sent: Array<Uri>? = arrayOf()
    private lateinit var chooser: Intent

    @Before
    fun openChooser() {
        // Both hooks are installed before the activity exists, because the result path relies on
        // FileChooserParams.parseResult and on fresh FileProvider roots.
        TestHost.forgetFileProviderFolders()
        TestHost.installWebViewEngine()
        activity = Robolectric.buildActivity(WebViewAct::class.java).setup().get()
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        )
        // Minimal params for picking a single image; createIntent yields a plain GET_CONTENT
        // intent.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val webView = activity.binding.webview
        // Returning true is the WebView contract that the app will later answer the callback.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { sent = it }, params))
        chooser = shadowOf(activity).nextStartedActivityForResult.intent
    }

    /**
     * Delivers the chooser result, then runs posted main-thread work so that the callback has
     * fired before the asserts.
     */
    private fun result(resultCode: Int, data: Intent?) {
        shadowOf(activity).receiveResult(chooser, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Picks the camera intent out of EXTRA_INITIAL_INTENTS and returns its EXTRA_OUTPUT URI.
     */
    private fun cameraUri() =
        chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
            .single { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
            .getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!

    @Test
    fun chooserOffersGalleryAndCameraAndSendsThePickedImage() {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_PICK, gallery.action)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.data)
        val camera = cameraUri()
        assertEquals("com.elnomex.pacustomerportal.provider", camera.authority)
        val pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // The capture file already exists once the chooser opens, and it is named by the URI's
        // last segment.
        assertTrue(File(pictures, camera.lastPathSegment!!).exists())

        val picked = Uri.parse("content://media/external/images/media/7")
        // A result with data sends that URI as the single picked file.
        result(Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), sent)
    }

    @Test
    fun cameraShotWithoutDataSendsTheCameraFile() {
        // RESULT_OK without data is read as a camera shot, so the prepared camera URI is sent.
        result(Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(cameraUri()), sent)
    }

    @Test
    fun cancelSendsNullAndTellsThePageWhenTheCameraIsDenied() {
        // A cancel answers the callback with null, and while CAMERA is not granted the page is
        // also told through noPermissionCamera().
        result(Activity.RESULT_CANCELED, null)
        assertNull(sent)
        assertEquals("javascript:noPermissionCamera()", shadowOf(activity.binding.webview).lastLoadedUrl)

        // Once CAMERA is granted, a new chooser followed by a cancel no longer makes that call.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        openChooser()
        result(Activity.RESULT_CANCELED, null)
        assertNull(sent)
        assertNotEquals("javascript:noPermissionCamera()", shadowOf(activity.binding.webview).lastLoadedUrl)
    }
}
