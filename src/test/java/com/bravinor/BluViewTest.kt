package com.bravinor

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.bravinor.log.BluLogType
import com.bravinor.webview.BluWebView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluViewTest {
    private val events = mutableListOf<String>()
    private lateinit var bluView: BluView

    private val listener = object : BluWebView.IBluWebViewListener {
        override fun bluLog(type: BluLogType, message: String?, error: Throwable?) {
            events += "log $type $message: ${error?.message}"
        }
        override fun onClose() { events += "onClose" }
        override fun onLinkageFailed() { events += "onLinkageFailed" }
        override fun bluWebViewDidStartNavigation() { events += "started" }
        override fun bluWebViewDidFinishNavigation() { events += "finished" }
        override fun bluFailedLoadWebView(error: Throwable?) { events += "failed ${error?.message}" }
        override fun bluWebViewLoading(progress: Int) { events += "loading $progress" }
        override fun bluGenerateSignatureFailed() { events += "bluGenerateSignatureFailed" }
        override fun bluIsNeedLinkage() { events += "bluIsNeedLinkage" }
        override fun bluIsNeedReloadPartialView() { events += "bluIsNeedReloadPartialView" }
        override fun onQrisCompleted() { events += "onQrisCompleted" }
        override fun onPaymentCompleted() { events += "onPaymentCompleted" }
    }

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        BraviNor.initialize(activity, BraviNor.ENV_CUSTOM, "app-domain", "https://pages.example/wallet")
        bluView = BluView(activity)
        bluView.setWebViewListener(listener)
        bluView.setContextParent(activity)
    }

    private fun loadedPage(): Pair<String?, Map<String, String?>> {
        val url = Uri.parse(shadowOf(bluView.bluWebView).lastLoadedUrl)
        return url.path to url.queryParameterNames.associateWith { url.getQueryParameter(it) }
    }

    @Test
    fun linkageConfirmationPageCarriesItsFields() {
        bluView.openBluLinkageConfirmation(
            "900045", "+62 812-0000-0000", "device-1", "partner-token", "user@example.com",
            "https://home.example", "autodebetConsent", "900045-1", "en", isBluInvest = true
        )

        val fields = mapOf(
            "companyCode" to "900045", "username" to "+6281200000000", "deviceId" to "device-1",
            "token" to "partner-token", "email" to "user@example.com", "homepageUrl" to "https://home.example",
            "tncConsents" to "autodebetConsent", "partnerLinkageId" to "900045-1", "isBluInvest" to "true",
            "lang" to "en"
        )
        assertEquals("/wallet/linkage-confirmation" to fields, loadedPage())
    }

    @Test
    fun billerPageCarriesItsFields() {
        bluView.openBluBiller("900045", "+6281200000000", "device-1", billerType = "PLN", partnerReferenceNumber = "ref-1")

        val fields = mapOf(
            "companyCode" to "900045", "username" to "+6281200000000", "deviceId" to "device-1",
            "partnerReferenceNumber" to "ref-1", "billerType" to "PLN", "lang" to "id"
        )
        assertEquals("/wallet/biller" to fields, loadedPage())
    }

    @Test
    fun transferPageCarriesItsFields() {
        bluView.openBluTransfer("900045", "+6281200000000", "device-1", "ref-2")

        val fields = mapOf(
            "companyCode" to "900045", "username" to "+6281200000000", "deviceId" to "device-1",
            "partnerReferenceNumber" to "ref-2", "lang" to "id"
        )
        assertEquals("/wallet/transfer" to fields, loadedPage())
    }

    @Test
    fun pageLoadEventsProgressAndErrorsReachTheListener() {
        val webView = bluView.bluWebView
        val client = shadowOf(webView).webViewClient
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://pages.example/wallet/transfer")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }

        client.onPageStarted(webView, "https://pages.example/wallet/transfer", null)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 60)
        client.onPageFinished(webView, "https://pages.example/wallet/transfer")
        client.onReceivedError(webView, request, error)
        client.onReceivedHttpError(
            webView, request, WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", emptyMap(), null)
        )

        assertEquals(
            listOf(
                "started", "loading 60", "finished",
                "log ERROR Fail to load webview: -2 - net::ERR_NAME_NOT_RESOLVED", "failed -2 - net::ERR_NAME_NOT_RESOLVED",
                "log ERROR Fail to load webview: 503 - Service Unavailable", "failed 503 - Service Unavailable"
            ),
            events
        )
    }
}
