/*
 * Decides how to ask for runtime permissions and reports each outcome to a PermissionHelper
 * listener. A caller first runs checkPermission with an activity or fragment. If every permission
 * is granted, the listener gets onPermissionAlreadyGranted. Otherwise it gets
 * onPermissionPreviouslyDenied when a rationale should be shown, or onNeedPermission when it
 * should not. The listener can then call requestPermission, and the grant results are passed to
 * onRequestPermissionResult, which splits them into granted and denied lists. The companion object
 * keeps no state; every context comes in as an argument.
 */
package com.bravevo.qrscanner

import android.content.Context
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

interface PermissionHelper {
    fun onNeedPermission(permission: Array<String>, requestCode: Int)
    fun onPermissionPreviouslyDenied(permission: Array<String>, requestCode: Int)
    fun onPermissionAlreadyGranted(requestCode: Int)
    fun onPermissionsDenied(requestCode: Int, permissions: List<String>)

    companion object {
        private fun shouldAskPermission(): Boolean {
            return true
        }

        // True when at least one permission is not granted: for [CAMERA, CONTACTS] with only
        // CAMERA granted it is true, and an empty array gives false.
        fun shouldAskPermission(context: Context, permissions: Array<out String>) =
            shouldAskPermission() && permissions.any {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }

        // A rationale is reported if the platform wants one for any single permission in the
        // array.
        private fun shouldShowRequestPermissionRationale(activity: AppCompatActivity, permissions: Array<out String>) =
            permissions.any {
                ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
            }

        private fun shouldShowRequestPermissionRationale(fragment: Fragment, permissions: Array<out String>) =
            permissions.any {
                fragment.shouldShowRequestPermissionRationale(it)
            }

        fun checkPermission(
            fragment: Fragment, permission: Array<String>, listener: PermissionHelper, requestCode: Int
        ) {
            // A fragment with no context returns here without calling the listener.
            val context = fragment.context ?: return
            if(shouldAskPermission(context, permission)) {
                if(shouldShowRequestPermissionRationale(fragment, permission)) {
                    listener.onPermissionPreviouslyDenied(permission, requestCode)
                } else {
                    listener.onNeedPermission(permission, requestCode)
                }
            } else {
                listener.onPermissionAlreadyGranted(requestCode)
            }
        }

        fun checkPermission(
            activity: AppCompatActivity, permission: Array<String>, listener: PermissionHelper, requestCode: Int
        ) {
            if(shouldAskPermission(activity, permission)) {
                if(shouldShowRequestPermissionRationale(activity, permission)) {
                    listener.onPermissionPreviouslyDenied(permission, requestCode)
                } else {
                    listener.onNeedPermission(permission, requestCode)
                }
            } else {
                listener.onPermissionAlreadyGranted(requestCode)
            }
        }

        // A null fragment makes this do nothing; the platform delivers the results to the
        // fragment's own permission-result callback.
        fun requestPermission(fragment: Fragment?, permissions: Array<out String>, requestCode: Int) {
            fragment?.requestPermissions(permissions, requestCode)
        }

        fun requestPermission(activity: AppCompatActivity, permissions: Array<out String>, requestCode: Int) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
        }

        fun onRequestPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray, listener: PermissionHelper) {
            val grantedList = ArrayList<String>()
            val deniedList = ArrayList<String>()

            // grantResults is read at the same index as permissions, so it must be at least as
            // long; a value that is neither granted nor denied goes into neither list.
            permissions.forEachIndexed { index, permission ->
                val granted = grantResults[index]
                if (granted == PackageManager.PERMISSION_GRANTED) {
                    grantedList.add(permission)
                } else if (granted == PackageManager.PERMISSION_DENIED) {
                    deniedList.add(permission)
                }
            }

            // A mixed result calls both callbacks, the granted one first, and empty arrays call
            // neither.
            if (grantedList.isNotEmpty()) {
                listener.onPermissionAlreadyGranted(requestCode)
            }

            if (deniedList.isNotEmpty()) {
                listener.onPermissionsDenied(requestCode, deniedList)
            }
        }
    }
}
