package com.bravinor.webview

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback

/**
 * What BluWebView asks of the view that hosts it (BluView): device features the page wants, and
 * the permissions they need.
 */
interface BluInternalWebViewListener {
    fun preventScreenshot(isPreventingScreenshot: Boolean)
    fun checkForLocationPermission()
    fun openCamera(docType: String, lang: String)
    fun shareText(message: String)
    fun shareImage(imageData: String, fileName: String)
    fun openFile(method: String, url: String, headers: String?, fileName: String)
    fun checkForOtherPermissions(request: PermissionRequest?)
    fun getFileFromGallery(filePathCallback: ValueCallback<Array<Uri>>?)
    fun copyTextToClipboard(text: String)
    fun reportLatestStatus(status: Int, responseBody: String)
    fun makeVideoCall(sessionId: String, agent: String)
    fun openContactActivity()
}
