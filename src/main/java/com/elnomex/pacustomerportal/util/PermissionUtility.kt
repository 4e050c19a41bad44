/*
 * Checks and requests a fixed set of runtime permissions on behalf of one Activity.
 * checkAllPermission fills permissionList with the permissions still missing. requestPermission()
 * and permanentlyDeniedPermissions both read that shared list, so checkAllPermission must run
 * before the no-argument request. Every request uses one request code, and permissionResult
 * interprets the Activity's result callback for that code.
 */
package com.elnomex.pacustomerportal.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionUtility(private val activity: Activity, private val context: Context) {
    /**
     * Shared by both request overloads; permissionResult evaluates only results that carry this
     * code.
     */
    private val MULTIPLE_PERMISSIONS = 1023

    /**
     * Null until checkAllPermission first runs; after that it holds only the permissions that were
     * not granted at the last check.
     */
    private var permissionList: MutableList<String>? = null

    private val permissions = arrayOf(
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    fun checkSinglePermission(permission: String ): PermissionState {
        return when {
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED -> {
                PermissionState.GRANTED
            }
            // The rationale check is true after an earlier denial without "don't ask again". It is
            // false both for a permanent denial and for a permission never requested, so a
            // never-asked permission also maps to DENIED_PERMANENTLY.
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) -> {
                PermissionState.DENIED_RATIONALE
            }
            else -> {
                PermissionState.DENIED_PERMANENTLY
            }
        }
    }

    fun checkAllPermission(): Boolean {
        // Rebuilt on every call, so permissions granted since the previous check drop out of the
        // list.
        permissionList = ArrayList()
        for (pm in permissions) {
            if (ContextCompat.checkSelfPermission(context, pm) != PackageManager.PERMISSION_GRANTED) {
                permissionList!!.add(pm)
            }
        }
        return permissionList!!.isEmpty()
    }

    private fun isPermissionPermanentlyDenied(permission: String): Boolean {
        val isDenied = ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
        val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        return isDenied && !shouldShowRationale
    }

    val permanentlyDeniedPermissions: List<String>
        get() {
            val list = mutableListOf<String>()

            // Runs a fresh check when the list is null or empty. Otherwise it filters the
            // permissions that the previous checkAllPermission found missing.
            if (permissionList == null || permissionList!!.isEmpty()) {
                checkAllPermission()
            }

            permissionList?.forEach {
                if (isPermissionPermanentlyDenied(it)) {
                    list.add(it)
                }
            }

            return list
        }

    fun requestPermission() {
        // Requires checkAllPermission to have run first, because permissionList!! throws while the
        // list is null.
        ActivityCompat.requestPermissions(this.activity, permissionList!!.toTypedArray(), MULTIPLE_PERMISSIONS)
    }

    fun requestPermission(permisson: String) {
        ActivityCompat.requestPermissions(this.activity, arrayOf(permisson),
                MULTIPLE_PERMISSIONS)
    }


    fun permissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        var flag = true
        // Another request code, or an empty grantResults from a cancelled request, leaves flag
        // true. Otherwise a single denial makes the result false; for example, [GRANTED, DENIED]
        // gives false.
        if (requestCode == MULTIPLE_PERMISSIONS && grantResults.isNotEmpty()) {
            for (grant in grantResults) {
                if (grant == PackageManager.PERMISSION_DENIED) {
                    flag = false
                    break
                }
            }
        }
        return flag
    }
}
