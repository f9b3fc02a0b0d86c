/*
 * Loads pages built on BraviNor.bluBaseUrl by appending a path and query parameters and calling
 * loadUrl. loadSimpleBalance does this only after BraviNor.isHavePublicKey passes. The chrome and
 * view clients turn progress, navigation starts and finishes, and load errors into listener
 * callbacks, leaving out a few HTTP requests. Pages call back through the AppJsHandler bridge.
 * Navigation requests are posted to the main thread, while signing and MFA lookups answer
 * synchronously and only when the current page matches the base URL's scheme, host and port.
 * currentPageUrl, set at each navigation start, is the state the view client and the bridge share.
 */
package com.bravinor.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.bravinor.BraviNor
import com.bravinor.log.BluLogType

import kotlinx.coroutines.runBlocking

/**
 * WebView for pages under BraviNor.bluBaseUrl. It forwards load events and JS bridge calls to the
 * listener. While no listener is set, events are dropped.
 */
class BluPartialWebView(
    context: Context,
    attrs: AttributeSet? = null
) : BluBaseWebView(context, attrs) {
    /**
     * Set only through setListener. It is also handed to BraviNor.isHavePublicKey when the load
     * methods build their URLs.
     */
    private var listener: BluPartialWebViewListener? = null
    /**
     * Stays "id" until loadSimpleBalance or loadUserInfoUrl stores the caller's language.
     */
    private var lang = "id"
    private var companyCode: String? = null
    private var username: String? = null
    private var deviceId: String? = null
    /**
     * Written in onPageStarted and read by bridge methods, which WebView runs on its own
     * background thread; volatile makes the newest URL visible there.
     */
    @Volatile
    private var currentPageUrl: String? = null

    /**
     * Runs after the superclass is built, so settings, clients and the bridge are in place before
     * any load method is called.
     */
    init {
        initializeWebView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initializeWebView() {
        // JavaScript must be enabled or the AppJsHandler bridge and the pages' scripts cannot run.
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // The cache path is only set when the context has a cache directory.
            context.cacheDir?.absolutePath?.let { setAppCachePath(it) }
            setAppCacheEnabled(true)
        }

        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // newProgress is forwarded unchanged, so the listener gets the platform's 0 to 100
                // scale.
                listener?.bluWebViewLoading(newProgress)
            }
        }

        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Stored before the listener runs so that signMessage and getMfa check the origin
                // of the page now loading, not the previous one.
                currentPageUrl = url
                super.onPageStarted(view, url, favicon)
                listener?.bluWebViewDidStartNavigation()
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Code and description are joined into one message, e.g. "-2 -
                // net::ERR_NAME_NOT_RESOLVED". The listener gets it first as an ERROR log and then
                // as a load failure.
                val throwable = Throwable("$errorCode - $description")
                listener?.bluLog(BluLogType.ERROR, "Fail to load webview", throwable)
                listener?.bluFailedLoadWebView(throwable)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                // A null request or URL yields an empty path and URL, which match none of the
                // exclusions below, so the error is still reported.
                val path: String = request?.url?.path ?: ""
                val fullUrl: String =request?.url?.toString() ?: ""
                // HTTP errors from these requests are not reported
                if (
                    path !="/consumers/balance"
                    && path != "/consumers/partner/get-name"
                    && fullUrl != "https://firebaseinstallations.googleapis.com/v1/projects/YOUR_PROJECT_ID/installations"
                ){
                    // For example, a 500 from /consumers/balance is ignored, while a 404 on
                    // another path reports "404 - Not Found"; a null errorResponse prints "null -
                    // null".
                    val throwable = Throwable("${errorResponse?.statusCode} - ${errorResponse?.reasonPhrase}")
                    listener?.bluLog(BluLogType.ERROR, "Fail to load webview", throwable)
                    listener?.bluFailedLoadWebView(throwable)
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // The platform hands main-frame errors on to the overload above, which reports them.
                if (request?.isForMainFrame == true) return
                // Only sub-resource errors reach this point, and they are reported the same way as
                // page errors.
                val throwable = Throwable("${error?.errorCode} - ${error?.description}")
                listener?.bluLog(BluLogType.ERROR, "Fail to load webview", throwable)
                listener?.bluFailedLoadWebView(throwable)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                listener?.bluWebViewDidFinishNavigation()
            }
        }

        // Pages reach the bridge as the global object AppJsHandler, e.g. AppJsHandler.getMfa().
        addJavascriptInterface(JsBridge(), "AppJsHandler")
    }

    /**
     * Its methods are called from a WebView background thread, not the main thread. That is why
     * the three navigation calls are posted to the main looper.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun openAuthWebView() {
            openBluBalance()
        }

        @JavascriptInterface
        fun openTopUpWebView() {
            openTopUpInfo()
        }

        @JavascriptInterface
        fun openMainWebView() {
            openLinkage()
        }

        @JavascriptInterface
        @Throws(InterruptedException::class)
        fun signMessage(message: String): String {
            // A page from another origin gets an empty string. Otherwise runBlocking holds the
            // bridge thread, and the calling script, until SignMessageCoroutine produces the
            // string returned to JavaScript.
            if (!isBluOrigin(currentPageUrl)) return ""
            return runBlocking {
                SignMessageCoroutine(message)
            }
        }

        @JavascriptInterface
        fun getMfa(): String? {
            // A page from another origin receives null.
            if (!isBluOrigin(currentPageUrl)) return null
            return BraviNor.getMfaToken()
        }

        @JavascriptInterface
        fun bluLog(logType: String, tag: String?, err: String?) {
            // valueOf matches the exact enum name, so anything other than DEBUG, INFO, WARNING or
            // ERROR throws IllegalArgumentException. A null err becomes the text "null". This
            // callback runs on the bridge thread, not the main thread.
            listener?.bluLog(BluLogType.valueOf(logType), tag, Throwable(err.toString()))
        }

        @JavascriptInterface
        fun bluFailedLoadWebView(err: String?, tag: String?) {
            listener?.bluLog(BluLogType.ERROR, tag, Throwable(err.toString()))
            listener?.bluFailedLoadWebView(Throwable(err.toString()))
        }
    }

    private fun isBluOrigin(url: String?): Boolean {
        val page = url?.let { Uri.parse(it) } ?: return false
        val base = Uri.parse(BraviNor.bluBaseUrl) ?: return false
        // A base URL without a host never matches, so the bridge refuses to sign or give MFA
        // tokens.
        if (base.host.isNullOrEmpty()) return false
        return page.scheme.equals(base.scheme, ignoreCase = true)
                && page.host.equals(base.host, ignoreCase = true)
                && page.port == base.port
    }

    private fun openBluBalance() {
        // A new Handler on the main looper is made per call, so listener navigation callbacks run
        // on the UI thread.
        Handler(context.mainLooper).post {
            listener?.bluIsNeedOpenAuth()
        }
    }

    private fun openTopUpInfo() {
        Handler(context.mainLooper).post {
            listener?.bluIsNeedOpenTopUp()
        }
    }

    private fun openLinkage() {
        Handler(context.mainLooper).post {
            listener?.bluOpenMainWebView()
        }
    }

    fun loadSimpleBalance(
        companyCode: String,
        username: String,
        deviceId: String,
        lang: String,
        backgroundColor: String?,
        fontColor: String?,
        fontFamily: String?,
        fontSize: String?,
        fontStyle: String?,
        fontWeight: String?,
        textAlign: String?,
        textOverflow: String?,
        withCurrency: Boolean?,
        errorMessage: String?
    ) {
        val simpleBalance = "show-simple-balance"
        if (BraviNor.isHavePublicKey(listener)) {
            this.companyCode = companyCode
            this.username = username
            this.deviceId = deviceId
            this.lang = lang
            // The username query parameter carries checkPhoneNumber's result, not the raw username
            // stored above.
            val phoneNumber = checkPhoneNumber(username)

            val baseUrl = BraviNor.bluBaseUrl
            val uri = Uri.parse(baseUrl)
            // appendPath adds a segment after the base path, and appendQueryParameter encodes each
            // value, so colors like "#fff" survive as query text.
            val uriUrl = uri.buildUpon().apply {
                appendPath(simpleBalance)
                appendQueryParameter("companyCode", companyCode)
                appendQueryParameter("username", phoneNumber)
                appendQueryParameter("deviceId", deviceId)
                appendQueryParameter("hasUnboundToken", BraviNor.isHavePublicKey(listener).toString())
                appendQueryParameter("lang", lang)

                if (!backgroundColor.isNullOrBlank()){
                    appendQueryParameter("backgroundColor", backgroundColor)
                }

                if (!fontColor.isNullOrBlank()) {
                    appendQueryParameter("fontColor", fontColor)
                }

                if (!fontFamily.isNullOrBlank()) {
                    appendQueryParameter("fontFamily", fontFamily)
                }

                if (!fontSize.isNullOrBlank()) {
                    appendQueryParameter("fontSize", fontSize)
                }

                if (!fontStyle.isNullOrBlank()) {
                    appendQueryParameter("fontStyle", fontStyle)
                }

                if (!fontWeight.isNullOrBlank()) {
                    appendQueryParameter("fontWeight", fontWeight)
                }

                if (!textAlign.isNullOrBlank()) {
                    appendQueryParameter("textAlign", textAlign)
                }

                if (!textOverflow.isNullOrBlank()) {
                    appendQueryParameter("textOverflow", textOverflow)
                }

                // Unlike the text options, false is still sent; only null omits withCurrency.
                if (withCurrency != null) {
                    appendQueryParameter("withCurrency", withCurrency.toString())
                }

                if (!errorMessage.isNullOrBlank()) {
                    appendQueryParameter("errorMessage", errorMessage)
                }

            }.toString()
            loadUrl(uriUrl)
        } else {
            listener?.bluIsNeedLinkage()
        }
    }

    /**
     * Unlike loadSimpleBalance, this has no key check: it always stores the fields and loads
     * user-info. hasUnboundToken carries the check's result as "true" or "false".
     */
    fun loadUserInfoUrl(companyCode: String, username: String, deviceId: String, lang: String) {
        val userInfo = "user-info"
        this.companyCode = companyCode
        this.username = username
        this.deviceId = deviceId
        this.lang = lang
        val phoneNumber = checkPhoneNumber(username)

        val uri: Uri? = Uri.parse(BraviNor.bluBaseUrl)
        val uriUrl = uri?.buildUpon()?.run {
            appendPath(userInfo)
            appendQueryParameter("companyCode", companyCode)
            appendQueryParameter("username", phoneNumber)
            appendQueryParameter("deviceId", deviceId)
            appendQueryParameter("hasUnboundToken", BraviNor.isHavePublicKey(listener).toString())
            appendQueryParameter("lang", lang)
            toString()
        }

        uriUrl ?: return
        loadUrl(uriUrl)
    }

    /**
     * Replaces any earlier listener. Events raised before the first call have no receiver.
     */
    fun setListener(bluPartialWebViewListener: BluPartialWebViewListener) {
        this.listener = bluPartialWebViewListener
    }

    /**
     * Adds navigation, progress and failure callbacks to the base listener, whose bluLog this
     * class also calls.
     */
    interface BluPartialWebViewListener: BluBaseWebViewListener {
        fun bluIsNeedOpenAuth()
        fun bluWebViewDidStartNavigation()
        fun bluIsNeedOpenTopUp()
        fun bluOpenMainWebView()
        fun bluIsNeedLinkage()
        fun bluFailedLoadWebView(error: Throwable)
        fun bluWebViewDidFinishNavigation()
        fun bluWebViewLoading(progress: Int)
    }
}
