package com.bravinor.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Listener for the checkPermissions helpers below. Each check calls at most one of the first three
 * callbacks, passing back the same requestCode.
 */
internal interface PermissionHelper {
    /**
     * Callback when application permissions are permitted and/or already been given.
     *
     * @param requestCode random code to specified specific permission set or single permission. Feel free to use whatever number you want.
     */
    fun onPermissionAlreadyGranted(requestCode: Int)
    /**
     * Called when permission(s) need to be requested.
     *
     * @param permission array of permission, ie: READ_EXTERNAL_STORAGE
     * @param requestCode specify code to requestPermissions
     */
    fun onNeedPermission(permission: Array<String>, requestCode: Int)
    /**
     * Callback to specify if permission was previously denied and need explanation before requesting permission again.
     * @param permission array of permission, ie: READ_EXTERNAL_STORAGE
     * @param requestCode specify code to request permissions again
     */
    fun onPermissionPreviouslyDenied(permission: Array<String>, requestCode: Int)
    /**
     * Permission(s) that user declined to give permission(s) to the application.
     *
     * @param requestCode random code to specified specific permission set or single permission. Feel free to use whatever number you want.
     * @param permissions list of permission string ie: android.permission.READ_EXTERNAL_STORAGE
     */
    fun onPermissionsDenied(requestCode: Int, permissions: List<String>)

    companion object PermissionChecks {
        /**
         * Check whether one or more permission(s) are missing.
         *
         * @param permissions set of permission to check
         * @return `true` if there is one/some permission(s) not yet granted.
         */
        fun isAnyPermissionMissing(context: Context, permissions: Array<out String>): Boolean {
            // Stops at the first permission not granted. An empty array returns false, so callers
            // treat it as already granted.
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return true
                }
            }
            return false
        }

        /**
         * Check the permission(s) and report the result to the listener.
         *
         * @param permission array or single permission to be checked
         * @param listener listener of this helper
         * @param requestCode code number passed back to the listener callbacks.
         */
        fun checkPermissions(activity: AppCompatActivity, permission: Array<String>, listener: PermissionHelper, requestCode: Int) {
            if (isAnyPermissionMissing(activity, permission)) { // Worth checking permission
                var permissionDenied = false
                // No early exit. If any single permission wants a rationale, the whole set goes to
                // onPermissionPreviouslyDenied. Granted permissions in the set return false here,
                // so they don't affect the result.
                for (per in permission) { // Check whether any permission is previously denied
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, per)) {
                        permissionDenied = true
                    }
                }

                // shouldShowRequestPermissionRationale is false both before the first request and
                // after "don't ask again". Both cases therefore arrive as onNeedPermission.
                if (!permissionDenied) {
                    listener.onNeedPermission(permission, requestCode)
                } else {
                    listener.onPermissionPreviouslyDenied(permission, requestCode) //Trigger callback contains result of the permission denial
                }
            } else { //Permissions already been given
                listener.onPermissionAlreadyGranted(requestCode)
            }
        }

        /**
         * Check the permission(s) and report the result to the listener.
         * Does nothing if the fragment has no context.
         *
         * @param permission array or single permission to be checked
         * @param listener listener of this helper
         * @param requestCode code number passed back to the listener callbacks.
         */
        fun checkPermissions(fragment: Fragment, permission: Array<String>, listener: PermissionHelper, requestCode: Int) {
            // With no context, for example when the fragment is detached, no callback fires at
            // all.
            fragment.context?.let {
                if (isAnyPermissionMissing(it, permission)) { // Worth checking permission
                    var permissionDenied = false
                    for (per in permission) { // Check whether any permission is previously denied
                        // Same rule as the activity version, but it asks the fragment rather than
                        // ActivityCompat.
                        if (fragment.shouldShowRequestPermissionRationale(per)) {
                            permissionDenied = true
                        }
                    }

                    if (!permissionDenied) {
                        listener.onNeedPermission(permission, requestCode)
                    } else {
                        listener.onPermissionPreviouslyDenied(permission, requestCode) //Trigger callback contains result of the permission denial
                    }
                } else { //Permissions already been given
                    listener.onPermissionAlreadyGranted(requestCode)
                }
            }
        }
    }
}
