/*
 * Loads the Blu pages and carries their traffic both ways. A host call to an open* method
 * normalises the phone number and builds the page's fields. Signed pages also check for a device
 * key and sign off the main thread. loadPage then turns everything into the page URL. WebView
 * callbacks go to IBluWebViewListener as navigation, progress and error events. Calls the page
 * makes on AppJsHandler are posted to the main thread and passed on. Device features go to
 * BluInternalWebViewListener, and flow outcomes go to IBluWebViewListener. Both listeners should
 * be set before a page loads, because every forward is a null-safe call that drops the event when
 * no listener is set.
 */
package com.bravinor.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.bravevo.qrscanner.QrScannerListener
import com.bravinor.BraviNor
import com.bravinor.log.BluLogType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The full Blu web view. Each open* method loads its page under BraviNor.bluBaseUrl, with its
 * fields as query parameters: companyCode, username, deviceId, the page's own fields and lang;
 * the pages that are signed add timeStamp and signature. Empty fields are left out.
 */
class BluWebView(
    context: Context,
    attrs: AttributeSet? = null
) : BluBaseWebView(context, attrs) {
    /**
     * Receives navigation, error, signing and flow-outcome events; while null, those events go
     * nowhere, including bluIsNeedLinkage.
     */
    private var listener: IBluWebViewListener? = null
    /**
     * While null, the bridge's device-feature calls do nothing, and onShowFileChooser returns
     * false.
     */
    private var internalListener: BluInternalWebViewListener? = null
    /**
     * Holds the one geolocation prompt still waiting for an answer; a new prompt overwrites both
     * fields.
     */
    private var geolocationOrigin: String? = null
    private var geolocationCallback: GeolocationPermissions.Callback? = null

    init {
        // Runs during construction, so the settings, clients and bridge are in place before any
        // open* method can load a page.
        initializeWebView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initializeWebView() {
        settings.apply {
            // The pages and the AppJsHandler bridge both need JavaScript; domStorageEnabled lets
            // the pages use localStorage and sessionStorage.
            javaScriptEnabled = true
            domStorageEnabled = true
        }

        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Forwards WebView's 0–100 progress value unchanged.
                listener?.bluWebViewLoading(newProgress)
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // Answered by onGeoLocationAllowed or onGeoLocationDenied once the host knows.
                geolocationOrigin = origin
                geolocationCallback = callback
                // With no internal listener, nothing ever answers the prompt, and it stays stored
                // until the next one replaces it.
                internalListener?.checkForLocationPermission()
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                // The host answers by passing the same request to onPermissionsRequestedAllowed;
                // with no internal listener, the request is neither granted nor denied here.
                internalListener?.checkForOtherPermissions(request)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning false lets WebView treat the chooser as not shown. Returning true
                // commits the host to invoking filePathCallback later, with null if the user
                // cancels.
                val host = internalListener ?: return false
                host.getFileFromGallery(filePathCallback)
                return true
            }
        }

        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                listener?.bluWebViewDidStartNavigation()
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Builds a message such as "404 - Not Found" from the HTTP response; a null
                // response gives "null - null".
                failedLoad(Throwable("${errorResponse?.statusCode} - ${errorResponse?.reasonPhrase}"))
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Network-level failures take the same path as HTTP errors, with WebView's error
                // code and description joined the same way.
                failedLoad(Throwable("${error?.errorCode} - ${error?.description}"))
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                listener?.bluWebViewDidFinishNavigation()
            }
        }

        // Pages call the bridge as window.AppJsHandler.<method>(...). Only methods marked
        // @JavascriptInterface are reachable from the page.
        addJavascriptInterface(JsBridge(), "AppJsHandler")
    }

    private fun failedLoad(throwable: Throwable) {
        // Every load failure is first logged at ERROR level, then reported through
        // bluFailedLoadWebView.
        listener?.bluLog(BluLogType.ERROR, "Fail to load webview", throwable)
        listener?.bluFailedLoadWebView(throwable)
    }

    /**
     * Calls from the page arrive on the bridge thread; they are handled on the main thread.
     */
    inner class JsBridge {
        /**
         * Each bridge method only posts to the main thread. Device features (camera, sharing,
         * files, clipboard, contacts, video call) go to internalListener, and flow outcomes
         * (close, linkage failure, payment, QRIS, partial reload) go to listener.
         */
        @JavascriptInterface
        fun openCamera(docType: String, lang: String) = onMain { internalListener?.openCamera(docType, lang) }

        @JavascriptInterface
        fun shareText(message: String) = onMain { internalListener?.shareText(message) }

        @JavascriptInterface
        fun shareImage(imageData: String, fileName: String) = onMain { internalListener?.shareImage(imageData, fileName) }

        @JavascriptInterface
        fun openFile(method: String, url: String, headers: String?, fileName: String) =
            onMain { internalListener?.openFile(method, url, headers, fileName) }

        @JavascriptInterface
        fun copyTextToClipboard(text: String) = onMain { internalListener?.copyTextToClipboard(text) }

        @JavascriptInterface
        fun openContactActivity() = onMain { internalListener?.openContactActivity() }

        @JavascriptInterface
        fun preventScreenshot(isPreventingScreenshot: Boolean) =
            onMain { internalListener?.preventScreenshot(isPreventingScreenshot) }

        @JavascriptInterface
        fun reportLatestStatus(status: Int, responseBody: String) =
            onMain { internalListener?.reportLatestStatus(status, responseBody) }

        @JavascriptInterface
        fun makeVideoCall(sessionId: String, agent: String) = onMain { internalListener?.makeVideoCall(sessionId, agent) }

        @JavascriptInterface
        fun onClose() = onMain { listener?.onClose() }

        @JavascriptInterface
        fun onLinkageFailed() = onMain { listener?.onLinkageFailed() }

        @JavascriptInterface
        fun onQrisCompleted() = onMain { listener?.onQrisCompleted() }

        @JavascriptInterface
        fun onPaymentCompleted() = onMain { listener?.onPaymentCompleted() }

        @JavascriptInterface
        fun bluIsNeedReloadPartialView() = onMain { listener?.bluIsNeedReloadPartialView() }

        /**
         * Hands the scan to the QR scanner adapter added to BraviNor. The page hears back through
         * the events qrCodeFound (detail.result), qrScannerPermissionNotGranted and qrScannerError
         * (detail.message).
         */
        @JavascriptInterface
        fun openQrScanner(options: String) = onMain {
            // The scanner's callbacks go through dispatchEvent, which posts via executeJs, so
            // results delivered on any thread reach the page on the main thread.
            val scannerListener = object : QrScannerListener {
                override fun qrCodeFound(result: String) = dispatchEvent("qrCodeFound", "result", result)
                override fun onPermissionNotGranted(message: String) =
                    dispatchEvent("qrScannerPermissionNotGranted", "message", message)
                override fun onError(message: String) = dispatchEvent("qrScannerError", "message", message)
            }
            // When BraviNor has no QR scanner adapter, the page gets qrScannerError straight away
            // with that message instead of waiting for a scan.
            BraviNor.qrScannerAdapter?.startScanning(context, options, scannerListener)
                ?: scannerListener.onError("No QR scanner adapter has been added")
        }

        @JavascriptInterface
        fun closeScanner() = onMain { BraviNor.qrScannerAdapter?.closeScanner(context) }
    }

    private fun onMain(action: () -> Unit) {
        // Posting, rather than running inline, queues the action behind work already on the main
        // looper, even when the caller is on the main thread; actions run in the order they were
        // posted.
        Handler(context.mainLooper).post(action)
    }

    private fun dispatchEvent(name: String, key: String, value: String) {
        // JSONObject.quote turns the value into a quoted, escaped JavaScript string. For example,
        // ("qrCodeFound", "result", a"b) yields detail: {result: "a\"b"}, so quotes in a scan
        // result stay inside the literal.
        executeJs("var event = new CustomEvent('$name',{ detail: {$key: ${JSONObject.quote(value)}}});window.dispatchEvent(event);")
    }

    /**
     * Runs the script in the page, on the main thread.
     */
    fun executeJs(script: String) {
        // evaluateJavascript must be called on the UI thread, hence onMain; the script's return
        // value is ignored.
        onMain { evaluateJavascript(script, null) }
    }

    /**
     * Only one listener is kept, and each call replaces the previous one.
     */
    fun setListener(listener: IBluWebViewListener) {
        this.listener = listener
    }

    fun setInternalWebViewListener(listener: BluInternalWebViewListener) {
        this.internalListener = listener
    }

    /**
     * Called once the location permission is granted; logs whether the provider the page will be
     * located with (GPS when the app asks for fine location) is on.
     */
    fun initLocationManager(isGpsRequired: Boolean) {
        // This only logs the state of the provider; it neither requests location updates nor
        // answers the page's pending prompt.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = if (isGpsRequired) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        val enabled = locationManager.isProviderEnabled(provider)
        listener?.bluLog(BluLogType.INFO, "Location provider $provider enabled: $enabled", null)
    }

    fun onGeoLocationAllowed() = answerGeolocationPrompt(true)

    fun onGeoLocationDenied() = answerGeolocationPrompt(false)

    private fun answerGeolocationPrompt(allow: Boolean) {
        // A retain value of false keeps WebView from remembering the decision, so the page's next
        // location request prompts again.
        geolocationCallback?.invoke(geolocationOrigin, allow, false)
        // Clearing both fields after answering makes a second allow or deny call a no-op until a
        // new prompt arrives.
        geolocationCallback = null
        geolocationOrigin = null
    }

    fun onPermissionsRequestedAllowed(request: PermissionRequest?) {
        // Grants every resource the page asked for, such as camera and microphone together; a null
        // request is ignored.
        request?.grant(request.resources)
    }

    fun openAuthWebView(companyCode: String, username: String, deviceId: String, lang: String?) {
        // The normalised number is used in both the query and the signature, so they match. For
        // example, "0812-3456 7890" becomes "081234567890" in both.
        val phoneNumber = checkPhoneNumber(username)
        val fields = listOf("companyCode" to companyCode, "username" to phoneNumber, "deviceId" to deviceId, "lang" to lang)
        // The lambda receives the timestamp that openSignedPage puts in the query, so the signed
        // value and the sent timeStamp are identical.
        openSignedPage("auth", fields) { timeStamp ->
            BraviNor.generateAuthSignature(companyCode, phoneNumber, deviceId, timeStamp)
        }
    }

    fun openTopUpWebView(companyCode: String, username: String, deviceId: String, lang: String?) {
        val phoneNumber = checkPhoneNumber(username)
        val fields = listOf("companyCode" to companyCode, "username" to phoneNumber, "deviceId" to deviceId, "lang" to lang)
        openSignedPage("top-up", fields) { timeStamp ->
            BraviNor.generateTopUpSignature(companyCode, phoneNumber, deviceId, timeStamp)
        }
    }

    /**
     * Signs the fields with an HMAC keyed by the challenge (the challenge itself is not sent) and
     * sends the device's public key, creating the device key first when there is none.
     */
    fun openBluLinkage(
        companyCode: String,
        username: String,
        deviceId: String,
        challenge: String,
        challengeId: String,
        email: String?,
        homepageUrl: String?,
        tncConsents: String?,
        partnerLinkageId: String?,
        lang: String?
    ) {
        val phoneNumber = checkPhoneNumber(username)
        // The timestamp is taken before the coroutine starts, and the same string is signed and
        // sent.
        val timeStamp = System.currentTimeMillis().toString()
        // Main.immediate starts the body at once when already on the main thread, up to the first
        // suspension.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            val signature = try {
                // Unlike openSignedPage, this signature is computed on the calling coroutine's
                // main dispatcher, and only Exception is caught, not every Throwable.
                BraviNor.generateLinkageSignature(companyCode, phoneNumber, deviceId, challenge, timeStamp)
            } catch (e: Exception) {
                signatureFailed(e)
                return@launch
            }
            val publicKey = try {
                // Creating the key runs on the IO dispatcher; a failure ends the flow with
                // onLinkageFailed rather than bluGenerateSignatureFailed.
                withContext(Dispatchers.IO) { BraviNor.generateUnboundKey(phoneNumber, listener) }
            } catch (e: Throwable) {
                listener?.bluLog(BluLogType.ERROR, "Fail to create the device key", e)
                listener?.onLinkageFailed()
                return@launch
            }
            loadPage(
                "linkage",
                listOf(
                    "companyCode" to companyCode, "username" to phoneNumber, "deviceId" to deviceId,
                    "challengeId" to challengeId, "email" to email, "homepageUrl" to homepageUrl,
                    "tncConsents" to tncConsents, "partnerLinkageId" to partnerLinkageId,
                    "publicKey" to publicKey, "lang" to lang, "timeStamp" to timeStamp, "signature" to signature
                )
            )
        }
    }

    fun openBluLinkageConfirmation(
        companyCode: String,
        username: String,
        deviceId: String,
        token: String,
        email: String?,
        homepageUrl: String?,
        tncConsents: String?,
        partnerLinkageId: String?,
        lang: String?,
        isBluInvest: Boolean
    ) {
        // Unsigned page. isBluInvest is always sent, as "true" or "false", because those strings
        // are never blank.
        loadPage(
            "linkage-confirmation",
            listOf(
                "companyCode" to companyCode, "username" to checkPhoneNumber(username), "deviceId" to deviceId,
                "token" to token, "email" to email, "homepageUrl" to homepageUrl, "tncConsents" to tncConsents,
                "partnerLinkageId" to partnerLinkageId, "isBluInvest" to isBluInvest.toString(), "lang" to lang
            )
        )
    }

    fun openBluBiller(
        companyCode: String,
        username: String,
        deviceId: String,
        partnerReferenceNumber: String,
        billerType: String,
        lang: String?
    ) {
        loadPage(
            "biller",
            listOf(
                "companyCode" to companyCode, "username" to checkPhoneNumber(username), "deviceId" to deviceId,
                "partnerReferenceNumber" to partnerReferenceNumber, "billerType" to billerType, "lang" to lang
            )
        )
    }

    fun openBluPayment(
        companyCode: String,
        username: String,
        deviceId: String,
        virtualAccountNumber: String,
        partnerReferenceNumber: String,
        amount: String,
        customerAdminFee: String,
        billDescription: String,
        thankYouPageUrl: String,
        lang: String?
    ) {
        val phoneNumber = checkPhoneNumber(username)
        val fields = listOf(
            "companyCode" to companyCode, "username" to phoneNumber, "deviceId" to deviceId,
            "virtualAccountNumber" to virtualAccountNumber, "partnerReferenceNumber" to partnerReferenceNumber,
            "amount" to amount, "customerAdminFee" to customerAdminFee, "billDescription" to billDescription,
            "thankYouPageUrl" to thankYouPageUrl, "lang" to lang
        )
        // The signature covers the amount, fee, account and reference fields, but not
        // billDescription or thankYouPageUrl, which travel unsigned in the query.
        openSignedPage("payment", fields) { timeStamp ->
            BraviNor.generatePaymentSignature(
                companyCode, phoneNumber, deviceId, virtualAccountNumber, partnerReferenceNumber, amount,
                customerAdminFee, timeStamp
            )
        }
    }

    fun openBluQris(
        companyCode: String,
        username: String,
        deviceId: String,
        partnerReferenceNumber: String,
        qrisCode: String,
        homepageUrl: String,
        lang: String?
    ) {
        val phoneNumber = checkPhoneNumber(username)
        val fields = listOf(
            "companyCode" to companyCode, "username" to phoneNumber, "deviceId" to deviceId,
            "partnerReferenceNumber" to partnerReferenceNumber, "qrisCode" to qrisCode, "homepageUrl" to homepageUrl,
            "lang" to lang
        )
        openSignedPage("qris", fields) { timeStamp ->
            BraviNor.generateQrisSignature(companyCode, phoneNumber, deviceId, partnerReferenceNumber, qrisCode, timeStamp)
        }
    }

    fun openBluTransfer(
        companyCode: String,
        username: String,
        deviceId: String,
        partnerReferenceNumber: String,
        lang: String?
    ) {
        // Unsigned page, sent without timeStamp or signature.
        loadPage(
            "transfer",
            listOf(
                "companyCode" to companyCode, "username" to checkPhoneNumber(username), "deviceId" to deviceId,
                "partnerReferenceNumber" to partnerReferenceNumber, "lang" to lang
            )
        )
    }

    /**
     * For the pages signed with the device's sign token: without a key the host hears
     * bluIsNeedLinkage. The signing waits on the signing server, so it runs off the main thread.
     */
    private fun openSignedPage(page: String, fields: List<Pair<String, String?>>, sign: (timeStamp: String) -> String) {
        // The key check comes first, so a missing key loads no page and produces no timestamp or
        // signature.
        if (!BraviNor.isHavePublicKey(listener)) {
            listener?.bluIsNeedLinkage()
            return
        }
        // Epoch milliseconds as a decimal string, taken on the caller's thread.
        val timeStamp = System.currentTimeMillis().toString()
        CoroutineScope(Dispatchers.Main.immediate).launch {
            val signature = try {
                // Signing runs on the IO dispatcher, and the result resumes on the main thread for
                // loadPage; any Throwable from sign ends in signatureFailed.
                withContext(Dispatchers.IO) { sign(timeStamp) }
            } catch (e: Throwable) {
                signatureFailed(e)
                return@launch
            }
            // timeStamp and signature are appended after the page's own fields, so they come last
            // in the query.
            loadPage(page, fields + listOf("timeStamp" to timeStamp, "signature" to signature))
        }
    }

    private fun signatureFailed(error: Throwable) {
        // Signing failures from both signed pages and linkage are logged first, then reported
        // through bluGenerateSignatureFailed.
        listener?.bluLog(BluLogType.ERROR, "Fail to generate signature", error)
        listener?.bluGenerateSignatureFailed()
    }

    private fun loadPage(page: String, fields: List<Pair<String, String?>>) {
        val url = Uri.parse(BraviNor.bluBaseUrl).buildUpon().apply {
            appendPath(page)
            // Null and blank values are skipped, so with companyCode "C1" and lang null only
            // companyCode=C1 is added to the page path. appendQueryParameter percent-encodes each
            // key and value.
            fields.forEach { (key, value) -> if (!value.isNullOrBlank()) appendQueryParameter(key, value) }
        }.toString()
        loadUrl(url)
    }

    interface IBluWebViewListener : BluBaseWebViewListener {
        fun onClose()
        /**
         * Raised both by the page through the bridge and by openBluLinkage when the device key
         * cannot be created.
         */
        fun onLinkageFailed()
        fun bluWebViewDidStartNavigation()
        fun bluWebViewDidFinishNavigation()
        /**
         * Raised for both HTTP errors and network-level errors.
         */
        fun bluFailedLoadWebView(error: Throwable?)
        fun bluWebViewLoading(progress: Int)
        fun bluGenerateSignatureFailed()
        /**
         * Sent only by openSignedPage, when isHavePublicKey reports no key.
         */
        fun bluIsNeedLinkage()
        fun bluIsNeedReloadPartialView()
        fun onQrisCompleted()
        fun onPaymentCompleted()
    }
}
