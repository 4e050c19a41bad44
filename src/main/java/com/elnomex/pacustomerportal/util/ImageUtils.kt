/*
 * Converts images between URLs, Base64 text and Bitmaps, resizes bitmaps, and converts between dp
 * and pixels using the system display density. Every conversion method except the dp/pixel helpers
 * catches its own exceptions, logs them and returns null, so callers must handle a null Bitmap or
 * String. The Base64 decoders and resizeBitmap all end in Bitmap.createScaledBitmap. The sized
 * decoder relies on dpToPixel to turn its dp arguments into pixel sizes.
 */
package com.elnomex.pacustomerportal.util

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import kotlin.jvm.JvmStatic

object ImageUtils {
    private val LOG_TAG = ImageUtils::class.java.simpleName

    @JvmStatic
    fun getBitmapFromUrl(imageUrl: String): Bitmap? {
        try {
            Log.d(LOG_TAG, "getBitmapFromUrl : imageUrl = $imageUrl")
            val url = URL(imageUrl)
            val connection = url
                    .openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            // For an HTTP error status, inputStream throws an IOException, and that exception ends
            // in the null return below.
            val input = connection.inputStream
            // decodeStream returns null for data that is not a decodable image, so a null result
            // does not always mean a network error. The stream is closed and the connection
            // released either way.
            return input.use { BitmapFactory.decodeStream(it) }.also { connection.disconnect() }

        } catch (e: MalformedURLException) {
            e.printStackTrace()
            return null

        } catch (e: IOException) {
            e.printStackTrace()
            return null

        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    @JvmStatic
    fun convertBase64StringToBitmap(base64Text: String?): Bitmap? {
        try {
            val decodedString = Base64.decode(base64Text, Base64.DEFAULT)
            val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)

            // Scales to the decoded image's own width and height, so the dimensions stay
            // unchanged.
            return Bitmap.createScaledBitmap(decodedByte, decodedByte.width, decodedByte.height, false)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error: " + e.message)
            e.printStackTrace()
            return null
        }

    }

    @JvmStatic
    fun convertBase64StringToBitmap(base64Text: String?, scaledImageWidthDp: Int, scaledImageHeightDp: Int): Bitmap? {
        try {
            val decodedString = Base64.decode(base64Text, Base64.DEFAULT)
            val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)

            // Converts dp to pixels; for example, 48 dp at density 2.0 gives 96 px. The aspect
            // ratio is not preserved, and a size that truncates to 0 px makes createScaledBitmap
            // throw, which also returns null.
            val scaledImageWidthPixel = dpToPixel(scaledImageWidthDp)
            val scaledImageHeightPixel = dpToPixel(scaledImageHeightDp)

            return Bitmap.createScaledBitmap(decodedByte, scaledImageWidthPixel, scaledImageHeightPixel, false)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error: " + e.message)
            e.printStackTrace()
            return null
        }

    }

    @JvmStatic
    fun convertBitmapToBase64String(bitmap: Bitmap?): String? {
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()

            // JPEG at quality 100 drops any alpha channel. For a null bitmap, compress is skipped
            // and the encoding of zero bytes is returned rather than null.
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)

            val byteArray = byteArrayOutputStream.toByteArray()

            // DEFAULT wraps the output into lines, so the string contains newlines. The DEFAULT
            // decoding in convertBase64StringToBitmap accepts them.
            return Base64.encodeToString(byteArray, Base64.DEFAULT)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error: " + e.message)
            e.printStackTrace()
            return null
        }

    }

    @JvmStatic
    fun resizeBitmap(bitmap: Bitmap?, maxSize: Int): Bitmap? {
        if (bitmap == null) {
            Log.d(LOG_TAG, "bitmap can not be null")
            return null
        }

        try {
            var outWidth: Int
            var outHeight: Int
            val inWidth = bitmap.width
            val inHeight = bitmap.height

            // Picks the longer side and caps it at maxSize while keeping the ratio. For example,
            // 4000x3000 with maxSize 1000 gives ratio 1.333 and outHeight 750. A square image
            // takes this first branch. An extreme ratio such as 5000x1 truncates to a height of 0,
            // so createScaledBitmap throws and the method returns null.
            if (inWidth >= inHeight && inWidth > maxSize) {
                outWidth = maxSize
                val ratio = inWidth.toDouble() / inHeight
                outHeight = (maxSize / ratio).toInt()

            } else if (inHeight >= inWidth && inHeight > maxSize) {
                outHeight = maxSize
                val ratio = inHeight.toDouble() / inWidth
                outWidth = (maxSize / ratio).toInt()

            } else {
                outWidth = inWidth
                outHeight = inHeight
            }

            return Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, false)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error: " + e.message)
            e.printStackTrace()
            return null
        }

    }

    @JvmStatic
    fun dpToPixel(dp: Int): Int {
        // Uses the system display density and truncates the result. For example, 3 dp at density
        // 1.75 is 5.25, which becomes 5 px; in pixelToDp, 5 px at 2.0 becomes 2 dp.
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    @JvmStatic
    fun pixelToDp(px: Int): Int {
        return (px / Resources.getSystem().displayMetrics.density).toInt()
    }
}
