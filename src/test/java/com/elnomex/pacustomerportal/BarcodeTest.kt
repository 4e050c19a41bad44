/*
 * Robolectric tests of the barcode round trip. The first test calls WebViewAct's "legacyApp"
 * bridge, checks that it starts BarcodeAct for a result, then feeds back a cancel and two scanned
 * codes and checks what the page receives. The second test injects a decoded EAN-13 result
 * straight into the scanner view and checks that BarcodeAct finishes with that text.
 */
package com.elnomex.pacustomerportal

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.google.zxing.client.android.R as ZxingR

@RunWith(RobolectricTestRunner::class)
class BarcodeTest {

    @Test
    fun pageBridgeStartsTheScannerAndGetsTheCodeBack() {
        val activity = Robolectric.buildActivity(WebViewAct::class.java).setup().get()
        val webView = activity.binding.webview
        (shadowOf(webView).getJavascriptInterface("legacyApp") as WebViewInterface).showBarcode()
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(BarcodeAct::class.java.name, scan.component!!.className)

        // After a cancel, the web view's last loaded URL must be the portal login page.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null)
        assertEquals("https://order.example/front/login.html", shadowOf(webView).lastLoadedUrl)

        // The page gets the JSON text {"barcode" : "<code>"} as one JavaScript string, quotes and all.
        for (code in listOf("8801234567890", "LOT 'A7' \"B\\2\"")) {
            shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("barcode", code))
            val script = shadowOf(webView).lastEvaluatedJavascript
            assertTrue(script, script.startsWith("sendBarcode(") && script.endsWith(");"))
            // Wrapping the argument in brackets lets JSONArray parse the JavaScript string literal
            // back to the JSON text. The second code, with a space, single and double quotes and a
            // backslash, checks that escaping survives both layers.
            val json = JSONArray("[" + script.removePrefix("sendBarcode(").removeSuffix(");") + "]").getString(0)
            assertEquals(code, JSONObject(json).getString("barcode"))
        }
    }

    @Test
    fun scannerFinishesWithTheDecodedText() {
        val activity = Robolectric.buildActivity(BarcodeAct::class.java).setup().get()
        // The scanner's decoder hands a decoded result to its view this way.
        val decoded = BarcodeResult(Result("8801234567890", null, null, BarcodeFormat.EAN_13), null)
        // resultCallback is a private field of BarcodeView, so reflection is used to reach the
        // Handler.Callback that decode messages go to. Calling handleMessage with
        // zxing_decode_succeeded takes the same path as a real scan.
        val resultCallback = BarcodeView::class.java.getDeclaredField("resultCallback").apply { isAccessible = true }
        (resultCallback.get(activity.barcodeView.barcodeView) as Handler.Callback)
            .handleMessage(Message.obtain(null, ZxingR.id.zxing_decode_succeeded, decoded))

        // Finishing, RESULT_OK and the "barcode" extra together show that the callback ran both
        // setResult and finish.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("8801234567890", shadowOf(activity).resultIntent.getStringExtra("barcode"))
    }
}
