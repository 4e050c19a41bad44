/*
 * Robolectric checks of DeviceUtils, which reads through App's stored context. They cover package,
 * build and settings values, the GPS provider state, Bluetooth availability and the screen-size
 * class. Each test changes the simulated system through shadows and then reads the matching
 * DeviceUtils property, so every value reflects what was set just before it.
 */
package com.elnomex.pacustomerportal

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import com.elnomex.pacustomerportal.util.DeviceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.net.Inet4Address
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class DeviceUtilsTest {

    private lateinit var app: App

    @Before
    fun start() {
        app = RuntimeEnvironment.getApplication() as App
    }

    @Test
    fun deviceFactsComeFromTheRunningApp() {
        // ANDROID_ID is written first so that ssaid has a known value to return.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c2a1b9d8e7f60")
        // The version, model, maker, API level, OS release and label are read from the installed
        // package and Build at run time.
        assertEquals("0.0.6", DeviceUtils.versionName)
        assertEquals(Build.MODEL, DeviceUtils.modelNo)
        assertEquals(Build.MANUFACTURER, DeviceUtils.manufacturer)
        assertEquals(35, DeviceUtils.apiLevel)
        assertEquals(Build.VERSION.RELEASE, DeviceUtils.osVersion)
        assertEquals("PA Customer Portal", DeviceUtils.appName)
        assertEquals("5f3c2a1b9d8e7f60", DeviceUtils.ssaid)
        assertFalse(DeviceUtils.isTablet)
        // localIpAddress may be null when no interface has an address; when it is present, it must
        // parse as a non-loopback IPv4 address.
        DeviceUtils.localIpAddress?.let {
            val address = InetAddress.getByName(it)
            assertTrue(address is Inet4Address && !address.isLoopbackAddress)
        }
    }

    @Test
    fun gpsNeedsItsProvider() {
        val location = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Location is turned on overall so that the GPS provider alone decides the result.
        location.setLocationEnabled(true)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertTrue(DeviceUtils.isGpsEnabled())
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertFalse(DeviceUtils.isGpsEnabled())
    }

    @Test
    fun bluetoothIsUsableOnlyWhenPresentAndOn() {
        // BLUETOOTH_CONNECT is granted first so that only the adapter state varies; the adapter
        // starts disabled, which reads as unusable.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertFalse(DeviceUtils.isUseAbleBluetooth)
        BluetoothAdapter.getDefaultAdapter().enable()
        assertTrue(DeviceUtils.isUseAbleBluetooth)
        // A device that reports no Bluetooth support counts as unusable even though its adapter
        // was enabled.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertFalse(DeviceUtils.isUseAbleBluetooth)
    }

    @Test
    fun largeAndExtraLargeScreensAreTablets() {
        // Changing qualifiers updates the configuration that DeviceUtils reads; the default screen
        // is not a tablet, but large and xlarge screens are.
        RuntimeEnvironment.setQualifiers("large")
        assertTrue(DeviceUtils.isTablet)
        RuntimeEnvironment.setQualifiers("xlarge")
        assertTrue(DeviceUtils.isTablet)
    }
}
