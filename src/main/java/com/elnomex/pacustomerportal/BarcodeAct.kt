/*
 * Shows a full-screen decorated barcode scanner, asks for the camera permission if it is missing,
 * and arms a single decode whose callback hands the text back to the caller and closes the
 * activity. The camera preview follows the activity lifecycle: it is resumed in onResume and
 * paused in onPause.
 */
package com.elnomex.pacustomerportal

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * Scans one barcode with the camera and finishes with RESULT_OK and its text in the extra
 * "barcode".
 */
class BarcodeAct : ComponentActivity() {

    /**
     * BarcodeTest reads this field to reach the inner BarcodeView; it is set in onCreate before
     * onResume or onPause use it.
     */
    lateinit var barcodeView: DecoratedBarcodeView

    /**
     * setResult must come before finish so that the starting activity receives RESULT_OK with the
     * scanned text.
     */
    private val callback = BarcodeCallback { result: BarcodeResult ->
        setResult(RESULT_OK, Intent().putExtra("barcode", result.text))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        barcodeView = DecoratedBarcodeView(this)
        setContentView(barcodeView)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 0)
        }
        // decodeSingle stops after the first decoded result, so one scan yields only one result
        // and one finish.
        barcodeView.decodeSingle(callback)
    }

    override fun onResume() {
        super.onResume()
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }
}
