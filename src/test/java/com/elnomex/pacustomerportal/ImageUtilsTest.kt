/*
 * Robolectric tests of ImageUtils at hdpi density. They cover fetching a bitmap from a local HTTP
 * server, converting Base64 to a bitmap and back with optional rescaling, resizing to a maximum
 * side, and converting between dp and pixels. The images are solid red PNGs drawn with the
 * platform Bitmap API, so sizes and pixels can be checked after each round trip.
 */
package com.elnomex.pacustomerportal

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.elnomex.pacustomerportal.util.ImageUtils
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "hdpi")
class ImageUtilsTest {

    /**
     * Encodes a solid red bitmap of the given size as PNG; PNG is lossless, so the quality of 100
     * is ignored.
     */
    private fun png(width: Int, height: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * Formats a bitmap as width x height, or null for a null bitmap, so that sizes compare as
     * strings.
     */
    private fun Bitmap?.size() = this?.let { "${it.width}x${it.height}" }

    @Test
    fun bitmapIsFetchedFromAUrl() {
        val image = png(40, 30)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/logo.png") { exchange ->
            exchange.sendResponseHeaders(200, image.size.toLong())
            exchange.responseBody.use { it.write(image) }
        }
        server.start()
        try {
            val bitmap = ImageUtils.getBitmapFromUrl("http://127.0.0.1:${server.address.port}/logo.png")
            assertEquals("40x30", bitmap.size())
            assertEquals(Color.RED, bitmap!!.getPixel(5, 5))
            // No context matches this path, so the server answers 404 and the call yields null.
            assertNull(ImageUtils.getBitmapFromUrl("http://127.0.0.1:${server.address.port}/missing.png"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun base64ConvertsBothWays() {
        val base64 = Base64.encodeToString(png(40, 30), Base64.DEFAULT)
        val bitmap = ImageUtils.convertBase64StringToBitmap(base64)
        assertEquals("40x30", bitmap.size())
        // The expected 60x15 is 40 and 10 times the hdpi factor of 1.5, which puts the requested
        // size in dp.
        assertEquals("60x15", ImageUtils.convertBase64StringToBitmap(base64, 40, 10).size())
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as Android, which decodes no image from text
        assertNull(ImageUtils.convertBase64StringToBitmap(Base64.encodeToString("not an image".toByteArray(), Base64.DEFAULT)))

        val back = ImageUtils.convertBitmapToBase64String(bitmap)
        assertEquals("40x30", ImageUtils.convertBase64StringToBitmap(back).size())
        // A null bitmap gives an empty string rather than null.
        assertEquals("", ImageUtils.convertBitmapToBase64String(null))
    }

    @Test
    fun resizeClampsTheLongerSideAndKeepsTheRatio() {
        fun resized(width: Int, height: Int, maxSize: Int) =
            ImageUtils.resizeBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), maxSize).size()
        // For 4000x3000 with a maximum of 1000, the longer side becomes 1000 and the other 3000 *
        // 1000 / 4000 = 750.
        assertEquals("1000x750", resized(4000, 3000, 1000))
        assertEquals("750x1000", resized(3000, 4000, 1000))
        assertEquals("100x100", resized(400, 400, 100))
        // An image already within the limit keeps its size and is not enlarged.
        assertEquals("300x200", resized(300, 200, 1000))
        assertNull(ImageUtils.resizeBitmap(null, 100))
    }

    @Test
    fun dpAndPixelsUseTheDisplayDensity() {
        // hdpi is 1.5 pixels per dp: 15 dp is 22.5 px, truncated to 22, and 45 px is 30 dp.
        assertEquals(22, ImageUtils.dpToPixel(15))
        assertEquals(30, ImageUtils.pixelToDp(45))
    }
}
