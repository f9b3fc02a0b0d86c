/*
 * Checks PermissionHelper's two entry points under Robolectric. checkPermission reports one of
 * three states to the provider, and the request and result pair splits per-permission results into
 * granted and denied callbacks. The provider records each callback as a string in calls, so each
 * test compares the whole ordered list.
 */
package com.bravevo.qrscanner

import android.Manifest
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The permission helper a QR scanner provider uses. */
@RunWith(RobolectricTestRunner::class)
class PermissionHelperTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val camera = arrayOf(Manifest.permission.CAMERA)
    private val calls = mutableListOf<String>()
    private val provider = object : PermissionHelper {
        override fun onNeedPermission(permission: Array<String>, requestCode: Int) { calls += "need ${permission.toList()} $requestCode" }
        override fun onPermissionPreviouslyDenied(permission: Array<String>, requestCode: Int) {
            calls += "previously denied ${permission.toList()} $requestCode"
        }
        override fun onPermissionAlreadyGranted(requestCode: Int) { calls += "granted $requestCode" }
        override fun onPermissionsDenied(requestCode: Int, permissions: List<String>) { calls += "denied $permissions $requestCode" }
    }

    @Test
    fun checkAnswersNeedPreviouslyDeniedOrGranted() {
        PermissionHelper.checkPermission(activity, camera, provider, 7)
        // The rationale flag is set while the permission is still ungranted, which turns the
        // second check from need into previously denied.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        PermissionHelper.checkPermission(activity, camera, provider, 7)
        // The rationale flag is still set here, yet the expected list shows the third check
        // reporting granted.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        PermissionHelper.checkPermission(activity, camera, provider, 7)

        assertEquals(listOf("need [${camera[0]}] 7", "previously denied [${camera[0]}] 7", "granted 7"), calls)
    }

    @Test
    fun requestAndItsMixedResultsReachTheProvider() {
        PermissionHelper.requestPermission(activity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), 7)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())

        // CAMERA is granted and RECORD_AUDIO denied. The expected calls show one granted callback
        // with the request code, then a denied callback that lists only RECORD_AUDIO.
        val results = intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        PermissionHelper.onRequestPermissionResult(request.requestCode, request.requestedPermissions, results, provider)
        assertEquals(listOf("granted 7", "denied [${Manifest.permission.RECORD_AUDIO}] 7"), calls)
    }
}
