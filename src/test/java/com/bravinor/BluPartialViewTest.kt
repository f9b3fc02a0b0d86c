/*
 * Drives BluPartialView under Robolectric after BraviNor.initialize in the UAT environment. Page
 * loads are read back from the last URL the web view shadow loaded, and the JavaScript bridge
 * registered as AppJsHandler is called directly. The listener records every callback except INFO
 * logs into events and tags navigation requests with the thread they arrived on. Bridge calls are
 * made from a separate thread, and the main looper is idled afterwards so posted callbacks run.
 * Each test ends with BraviNor.destroy, matching the initialize in setUp.
 */
package com.bravinor

import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.bravinor.log.BluLogType
import com.bravinor.webview.BluPartialWebView
import com.evderex.mobile.WithSigningServer
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The partial view's pages and its bridge, with device keys from the signing-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class BluPartialViewTest : WithSigningServer() {
    private val events = mutableListOf<String>()
    /**
     * Evaluated when a callback fires, so the recorded text says which thread delivered it.
     */
    private val onMain get() = if (Looper.myLooper() == Looper.getMainLooper()) "on main" else "off main"
    private val listener = object : BluPartialWebView.BluPartialWebViewListener {
        override fun bluLog(type: BluLogType, message: String?, error: Throwable?) {
            // INFO entries are dropped, so the expected lists hold only warnings, errors and
            // navigation requests.
            if (type != BluLogType.INFO) events += "log $type $message: ${error?.message}"
        }
        override fun bluIsNeedOpenAuth() { events += "bluIsNeedOpenAuth $onMain" }
        override fun bluWebViewDidStartNavigation() {}
        override fun bluIsNeedOpenTopUp() { events += "bluIsNeedOpenTopUp $onMain" }
        override fun bluOpenMainWebView() { events += "bluOpenMainWebView $onMain" }
        override fun bluIsNeedLinkage() { events += "bluIsNeedLinkage" }
        override fun bluFailedLoadWebView(error: Throwable) { events += "failed ${error.message}" }
        override fun bluWebViewDidFinishNavigation() {}
        override fun bluWebViewLoading(progress: Int) {}
    }
    private lateinit var partialView: BluPartialView
    private lateinit var webView: BluPartialWebView
    private lateinit var page: BluPartialWebView.JsBridge

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        BraviNor.initialize(activity, BraviNor.ENV_UAT, "app")
        partialView = BluPartialView(activity)
        partialView.setPartialWebViewListener(listener)
        webView = partialView.requireViewById(R.id.apSdkBluView)
        page = shadowOf(webView).getJavascriptInterface("AppJsHandler") as BluPartialWebView.JsBridge
    }

    @After
    fun tearDown() = BraviNor.destroy()

    /**
     * Splits the last loaded URL into its path and a map of query parameters, so tests compare the
     * full set of fields. A parameter repeated in the query keeps only its first value.
     */
    private fun loadedPage(): Pair<String?, Map<String, String?>> {
        val url = Uri.parse(shadowOf(webView).lastLoadedUrl)
        return url.path to url.queryParameterNames.associateWith { url.getQueryParameter(it) }
    }

    /**
     * Runs call on a new thread, waits for it, and rethrows on the test thread whatever it threw.
     * WebView calls JavaScript interface methods off the main thread, so the bridge is exercised
     * the same way.
     */
    private fun <T> onBridgeThread(call: () -> T): T {
        var result: Result<T>? = null
        // join makes the write to result visible to the test thread, so no further synchronisation
        // is needed.
        thread { result = runCatching(call) }.join()
        return result!!.getOrThrow()
    }

    @Test
    fun userInfoPageCarriesTheUserAndWhetherTheDeviceHasAKey() {
        // The number goes in with a space and a dash, and the expected username holds only the
        // plus and the digits. hasUnboundToken is false because this test generated no key, and
        // lang is id when none is passed.
        partialView.openBluPartialWebView("900045", "+62 812-0000-0000", "device-1")

        val fields = mapOf(
            "companyCode" to "900045", "username" to "+6281200000000", "deviceId" to "device-1", "hasUnboundToken" to "false", "lang" to "id"
        )
        assertEquals("/wallet/user-info" to fields, loadedPage())
    }

    @Test
    fun balancePageNeedsTheDeviceKeyAndCarriesOnlyTheStylingGiven() {
        partialView.showBluBalance("900045", "+6281200000000", "device-1")
        // Without a device key the view asks the listener for linkage and loads nothing.
        assertEquals(listOf("bluIsNeedLinkage"), events)
        assertNull(shadowOf(webView).lastLoadedUrl)

        // A key generated for the same username lets the same call load the balance page.
        runBlocking { BraviNor.generateUnboundKey("+6281200000000") }
        // fontWeight is a single space and is absent from the expected fields, so a blank styling
        // value is left out, while withCurrency false still appears.
        partialView.showBluBalance(
            "900045", "+6281200000000", "device-1", "en", backgroundColor = "#FFFFFF", fontSize = "14px", fontWeight = " ",
            withCurrency = false
        )
        val fields = mapOf(
            "companyCode" to "900045", "username" to "+6281200000000", "deviceId" to "device-1", "hasUnboundToken" to "true",
            "lang" to "en", "backgroundColor" to "#FFFFFF", "fontSize" to "14px", "withCurrency" to "false"
        )
        assertEquals("/wallet/show-simple-balance" to fields, loadedPage())
    }

    @Test
    fun pageRequestsLogsAndFailuresReachTheListener() {
        // All five calls come from the bridge thread. The log and failure callbacks are recorded
        // before the looper is idled, so they are not posted; the three navigation requests run on
        // the main looper afterwards.
        onBridgeThread {
            page.openAuthWebView()
            page.openTopUpWebView()
            page.openMainWebView()
            page.bluLog("WARNING", "balance", "slow answer")
            // A failure gives both an ERROR log, with the second argument as its message and the
            // first as the error's message, and a bluFailedLoadWebView call carrying the first
            // argument.
            page.bluFailedLoadWebView("timeout", "balance")
        }
        shadowOf(Looper.getMainLooper()).idle()

        val expected = listOf(
            "log WARNING balance: slow answer", "log ERROR balance: timeout", "failed timeout",
            "bluIsNeedOpenAuth on main", "bluIsNeedOpenTopUp on main", "bluOpenMainWebView on main"
        )
        assertEquals(expected, events)
    }

    @Test
    fun bluPageGetsSignaturesAndTheMfaTokenOtherPagesDoNot() {
        val publicKey = runBlocking { BraviNor.generateUnboundKey("+6281200000000") }
        BraviNor.storeMfaToken("mfa-token", "1767225600")
        val client = shadowOf(webView).webViewClient
        // The page started on the UAT host gets a signature and the token; the page started on
        // another host later gets neither.
        client.onPageStarted(webView, "https://uat.wallet-test.example/wallet/user-info?companyCode=900045", null)

        // Checked against the public key generateUnboundKey returned, a Base64 X.509 RSA key, with
        // SHA256withRSA over the message's bytes.
        val signature = onBridgeThread { page.signMessage("900045#+6281200000000#device-1") }
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))))
        verifier.update("900045#+6281200000000#device-1".toByteArray())
        assertTrue(verifier.verify(Base64.getDecoder().decode(signature)))
        // The expected JSON has a space after the comma and is compared as exact text, so the
        // bridge's formatting is part of what is tested.
        assertEquals("{\"token\":\"mfa-token\", \"expiryTime\":\"1767225600\"}", onBridgeThread { page.getMfa() })

        client.onPageStarted(webView, "https://pages.example/wallet/user-info", null)
        // Both calls run on one bridge thread and return as a pair: an empty signature and a null
        // token.
        assertEquals("" to null, onBridgeThread { page.signMessage("900045#+6281200000000#device-1") to page.getMfa() })
    }
}
