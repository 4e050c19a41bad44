/*
 * Reads device, OS, app and connectivity details through getters on one singleton, and each getter
 * recomputes its value on every access, so nothing is cached. Several getters go through
 * App.context, so that context must be set before they are used. GPS detection combines the GPS
 * provider check with the secure-settings location mode, and both of those can throw
 * SettingNotFoundException to Java callers.
 */
package com.elnomex.pacustomerportal.util

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.res.Configuration
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import com.elnomex.pacustomerportal.App
import com.elnomex.pacustomerportal.R
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import kotlin.jvm.JvmStatic

object DeviceUtils {
    private val LOG_TAG = DeviceUtils::class.java.simpleName

    // App Version
    @JvmStatic
    val versionName: String
        get() = "0.0.6"

    /**
     * The elvis fallback turns a null Build field into an empty string, so callers always get a
     * non-null String; the same applies to the getters below.
     */
    @JvmStatic
    val modelNo: String
        get() = Build.MODEL ?: ""

    @JvmStatic
    val manufacturer: String
        get() = Build.MANUFACTURER ?: ""

    @JvmStatic
    val fingerPrint: String
        get() = Build.FINGERPRINT ?: ""

    @JvmStatic
    val apiLevel: Int
        get() = Build.VERSION.SDK_INT

    @JvmStatic
    val osVersion: String
        get() = Build.VERSION.RELEASE ?: ""

    @JvmStatic
    val appName: String
        get() = App.context.getString(R.string.app_name)

    /**
     * Queries the content resolver for Settings.Secure.ANDROID_ID on every access.
     */
    @JvmStatic
    val ssaid: String
        get() = Settings.Secure.getString(App.context.contentResolver, Settings.Secure.ANDROID_ID)

    @JvmStatic
    @Throws(Settings.SettingNotFoundException::class)
    fun isGpsEnabled(): Boolean {
        val locationManager = App.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Both conditions must hold. Because && short-circuits, the location mode is read, and can
        // throw, only when the GPS provider is enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && checkIfLocationModeHighAccuracy()
    }

    @JvmStatic
    val isUseAbleBluetooth: Boolean
        get() {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // Reports false both when the device has no adapter, because getDefaultAdapter
            // returned null, and when the adapter exists but is switched off.
            return bluetoothAdapter != null && bluetoothAdapter.isEnabled
        }

    @JvmStatic
    val locationMode: Int
        @Throws(Settings.SettingNotFoundException::class)
        get() = Settings.Secure.getInt(App.context.contentResolver, Settings.Secure.LOCATION_MODE)

    @JvmStatic
    @Throws(Settings.SettingNotFoundException::class)
    fun checkIfLocationModeHighAccuracy(): Boolean {
        return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
    }

    @JvmStatic
    val isTablet: Boolean
        get() {
            // Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the size bits, so large
            // and xlarge screens count as tablets and small and normal screens do not.
            val xlarge = (App.context.resources.configuration.screenLayout
                    and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
            val large = (App.context.resources.configuration.screenLayout
                    and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
            return xlarge || large
        }

    @JvmStatic
    val localIpAddress: String?
        get() {
            // Walks every interface and its addresses in enumeration order and returns the first
            // non-loopback IPv4 address as dotted text. IPv6 addresses are skipped, and null is
            // returned when none is found or the enumeration throws SocketException.
            try {
                val enum_interface = NetworkInterface.getNetworkInterfaces()
                while (enum_interface.hasMoreElements()) {
                    val interfaceNetwork = enum_interface.nextElement()
                    val enumIpAddress = interfaceNetwork.inetAddresses
                    while (enumIpAddress.hasMoreElements()) {
                        val inetAddress = enumIpAddress.nextElement()
                        if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                            return inetAddress.hostAddress
                        }
                    }
                }
            } catch (e: SocketException) {
                e.printStackTrace()
            }

            return null
        }
}
