package com.bravinor.util

/**
 * Set on BluView by a host that asks for permissions itself, for example after its own dialog.
 * The host passes the result back through BluView.onRequestPermissionsResult.
 */
interface BluPermissionListener {
    fun onPermissionNeeded(permissions: Array<String>, requestCode: Int)
}
