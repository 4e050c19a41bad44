/*
 * Robolectric tests of PermissionUtility and of the settings dialog on WebViewAct. The utility
 * checks the permissions it tracks, splits the denied ones by whether the system would show a
 * rationale, requests the missing ones and judges the request's result. The dialog names the
 * permanently denied permissions in Korean and sends the user to the app's page in Settings.
 */
package com.elnomex.pacustomerportal

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.elnomex.pacustomerportal.util.PermissionState
import com.elnomex.pacustomerportal.util.PermissionUtility
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PermissionTest {

    private lateinit var activity: WebViewAct
    private lateinit var utility: PermissionUtility

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(WebViewAct::class.java).setup().get()
        utility = PermissionUtility(activity, activity)
    }

    @Test
    fun missingPermissionsAreListedRequestedAndReadBack() {
        // READ_EXTERNAL_STORAGE is granted so it drops out of the request, and CAMERA is marked as
        // one that shows a rationale.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val missing = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        assertFalse(utility.checkAllPermission())
        // Only denied permissions without a rationale are listed, in request order: contacts and
        // write storage, but not camera.
        assertEquals(listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE), utility.permanentlyDeniedPermissions)
        utility.requestPermission()
        val request = shadowOf(activity).lastRequestedPermission
        // The request asks for exactly the three missing permissions, in this order.
        assertArrayEquals(missing, request.requestedPermissions)

        val denied = PackageManager.PERMISSION_DENIED
        val granted = PackageManager.PERMISSION_GRANTED
        // Any denied entry makes the result false, while all granted makes it true.
        assertFalse(utility.permissionResult(request.requestCode, missing, intArrayOf(granted, denied, granted)))
        assertTrue(utility.permissionResult(request.requestCode, missing, intArrayOf(granted, granted, granted)))
        // A result carrying a different request code returns true whatever the grants say.
        assertTrue(utility.permissionResult(request.requestCode + 1, missing, intArrayOf(denied, denied, denied)))

        shadowOf(activity.application).grantPermissions(*missing)
        assertTrue(utility.checkAllPermission())
    }

    @Test
    fun singlePermissionStates() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true)
        // A granted permission is GRANTED, a denied one with a rationale is DENIED_RATIONALE, and
        // a denied one without a rationale is DENIED_PERMANENTLY, even though it was never
        // requested here.
        assertEquals(PermissionState.GRANTED, utility.checkSinglePermission(Manifest.permission.CAMERA))
        assertEquals(PermissionState.DENIED_RATIONALE, utility.checkSinglePermission(Manifest.permission.READ_CONTACTS))
        assertEquals(PermissionState.DENIED_PERMANENTLY, utility.checkSinglePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    @Test
    fun settingsDialogNamesThePermissionsAndOpensTheAppSettings() {
        // Each permission maps to its Korean label, and the labels are joined with commas in the
        // order given.
        activity.showSettingsDialog(listOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(
            "카메라, 저장 공간, 연락처 권한이 영구적으로 거부되었습니다. 해당 기능을 사용하려면 설정에서 직접 권한을 허용해야 합니다.",
            shadowOf(dialog).message.toString()
        )

        shadowOf(activity).clearNextStartedActivities() // the storage permission request
        // The positive button opens this app's details page in Settings as a new task.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", "com.elnomex.pacustomerportal", null), settings.data)
        assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
