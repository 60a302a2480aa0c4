/*
 * Checks, requests and verifies Android runtime permissions for Bluetooth scanning, and reports
 * whether device location is on. The request functions first ask checkPermissionsAuth and, only if
 * something is missing, pass the subset from getDeniedPermissions to the system. The answer then
 * arrives later in the activity's permission result callback, where verifyPermissions can judge
 * the grant array. Below API level M every check counts as granted.
 */
package com.quadaria.temp.ble.driver.demo.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.beldelin.one.App
import com.beldelin.one.demo.utils.Lg

object PermissionUtil {
    /**
     * Location plus Bluetooth permissions; unlike BLE_PERMISSION_N_BEFORE, this set includes
     * ACCESS_FINE_LOCATION.
     */
    @JvmField
    val BLE_PERMISSION_N_AFTER =
        arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
        )
    /**
     * Bluetooth permissions with coarse location only.
     */
    @JvmField
    val BLE_PERMISSION_N_BEFORE =
        arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

    fun checkPermissionsAuth(context: Context, permissions: Array<String>): Boolean {
        // Below M every permission counts as granted, so nothing is requested there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        // Stops at the first missing permission and logs only that one; an empty array returns
        // true.
        for (permission in permissions) {
            if (PermissionChecker.checkSelfPermission(context, permission)
                != PermissionChecker.PERMISSION_GRANTED
            ) {
                Lg.i("unauth Permissions= $permission")
                return false
            }
        }
        return true
    }

    fun checkPermissionsRefused(activity: Activity, permissions: Array<String>): Boolean {
        // True as soon as any permission should show a rationale, which the system reports after
        // an earlier denial; below N this always returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false
        for (permission in permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true
            }
        }
        return false
    }

    private fun lacksPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_DENIED
    }

    /**
     * Keeps, in input order, each permission that is not granted or for which the system suggests
     * a rationale; the logged result may be empty.
     */
    private fun getDeniedPermissions(activity: Activity, permissions: Array<String>): List<String> {
        val deniedPermissions = ArrayList<String>()
        for (permission in permissions) {
            if (PermissionChecker.checkSelfPermission(activity, permission) != PermissionChecker.PERMISSION_GRANTED ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
            ) {
                deniedPermissions.add(permission)
            }
        }
        Lg.i("DeniedPermissions= $deniedPermissions")
        return deniedPermissions
    }

    /**
     * if already auth, log it
     * else request the denied permissions, result in system callback
     */
    fun requestPermission(activity: Activity, permissions: Array<String>, requestCode: Int) {
        // When everything is granted no request is made, so no system result callback follows.
        if (checkPermissionsAuth(activity, permissions)) {
            Lg.i("permissionSuccess")
            return
        } else {
            val deniedPermissions = getDeniedPermissions(activity, permissions)
            ActivityCompat.requestPermissions(
                activity,
                deniedPermissions.toTypedArray(),
                requestCode
            )
        }
    }

    /**
     * verify all grant results
     */
    fun verifyPermissions(grantResults: IntArray): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true

        // An empty result array counts as failure, so the all-granted loop below cannot pass with
        // nothing checked.
        if (grantResults.size == 0) return false

        for (grant in grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }

        return true
    }

    /**
     * Returns true when BLE_PERMISSION_N_BEFORE is fully granted; otherwise requests the missing
     * ones and returns false, leaving the final answer to the result callback. No API level is
     * checked here, so the caller picks this or requestBlePermissionOreoAfter.
     */
    fun requestBlePermissionOreoBefore(activity: Activity, requestCode: Int): Boolean {
        if (!checkPermissionsAuth(
                activity,
                BLE_PERMISSION_N_BEFORE
            )
        ) {
            val deniedPermissions = getDeniedPermissions(activity, BLE_PERMISSION_N_BEFORE)
            ActivityCompat.requestPermissions(
                activity,
                deniedPermissions.toTypedArray(),
                requestCode
            )
            return false
        }
        return true
    }

    /**
     * Same flow with BLE_PERMISSION_N_AFTER, which adds fine location.
     */
    fun requestBlePermissionOreoAfter(activity: Activity, requestCode: Int): Boolean {
        if (!checkPermissionsAuth(
                activity,
                BLE_PERMISSION_N_AFTER
            )
        ) {
            val deniedPermissions = getDeniedPermissions(activity, BLE_PERMISSION_N_AFTER)
            ActivityCompat.requestPermissions(
                activity,
                deniedPermissions.toTypedArray(),
                requestCode
            )
            return false
        }
        return true
    }

    /**
     * Uses App.mContext instead of a passed context, so that field must be set before this runs.
     */
    fun isLocationEnabled(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            var locationMode = 0
            try {
                locationMode = Settings.Secure.getInt(
                    App.mContext.contentResolver,
                    Settings.Secure.LOCATION_MODE
                )
            } catch (e: Settings.SettingNotFoundException) {
                // A missing setting is treated as location off.
                e.printStackTrace()
                return false
            }

            // Any mode other than LOCATION_MODE_OFF counts as enabled, whatever its accuracy.
            return locationMode != Settings.Secure.LOCATION_MODE_OFF
        } else {
            val locationProviders = Settings.Secure.getString(
                App.mContext.contentResolver,
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED
            )
            // Older releases store the allowed providers as a string; null or empty means none is
            // allowed.
            return !TextUtils.isEmpty(locationProviders)
        }

    }
}
