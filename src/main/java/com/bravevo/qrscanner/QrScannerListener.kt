/*
 * Callbacks that report a scanned result, a missing permission or an error.
 */
package com.bravevo.qrscanner

interface QrScannerListener {
    fun qrCodeFound(result: String)
    fun onPermissionNotGranted(message: String)
    fun onError(message: String)
}
