/*
 * Robolectric tests for BluView's pages and listener callbacks, run against the signing-server
 * process that WithSigningServer starts for the class, with a device inited before each test.
 * setUp initializes BraviNor with a custom base URL, builds a BluView on a real activity and
 * attaches a listener that turns every callback into a string in events. Tests then check either
 * that event list or the URL last loaded into the shadow WebView, split into a path and a query
 * map. Some pages are already loaded when their open call returns, so their tests read loadedPage
 * at once. The linkage and signed pages are checked through awaitPage instead, which idles the
 * main looper until a new URL appears.
 */
package com.bravinor

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.bravinor.log.BluLogType
import com.bravinor.webview.BluWebView
import com.evderex.mobile.DYMobile
import com.evderex.mobile.DYStatus
import com.evderex.mobile.WithSigningServer
import com.evderex.mobile.tokens.sign.DYSign
import java.security.Signature
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluViewTest : WithSigningServer() {
    /**
     * Filled in call order by the listener; tests compare the whole list, so an extra, missing or
     * reordered callback fails them.
     */
    private val events = mutableListOf<String>()
    private lateinit var bluView: BluView
    private lateinit var activity: AppCompatActivity

    /**
     * Each callback records its name and arguments; a log entry ends with the error's message, or
     * "null" when there is no error.
     */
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
        // setup() drives the activity through its lifecycle, so BraviNor and BluView get a live
        // context.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // ENV_CUSTOM with this base URL makes every page path start with /wallet, and the last
        // argument becomes BraviNor.bluBaseUrl, as BraviNorTest checks.
        BraviNor.initialize(activity, BraviNor.ENV_CUSTOM, "app-domain", "https://pages.example/wallet")
        bluView = BluView(activity)
        // The listener and parent context are set before any test opens a page, so no callback
        // from an open call is lost.
        bluView.setWebViewListener(listener)
        bluView.setContextParent(activity)
    }

    @After
    fun tearDown() = BraviNor.destroy()

    /** Idles the main looper until the condition holds (pages load on Dispatchers.IO, then Main). */
    private fun idleUntil(condition: () -> Boolean) {
        // Up to 1200 rounds of 50 ms, about 60 s; on timeout it returns quietly and the caller's
        // next assertion reports the failure.
        for (i in 0 until 1200) {
            // Idling runs the tasks posted to the main thread, and the sleep gives the work on
            // Dispatchers.IO time to post them.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
    }

    private fun awaitPage(open: () -> Unit): Pair<String?, Map<String, String?>> {
        // The URL seen before opening is kept so a change marks the new load; opening a page whose
        // URL equals it would wait the full 60 s.
        val before = shadowOf(bluView.bluWebView).lastLoadedUrl
        open()
        idleUntil { shadowOf(bluView.bluWebView).lastLoadedUrl != before }
        return loadedPage()
    }

    private fun loadedPage(): Pair<String?, Map<String, String?>> {
        // Each query value is decoded by getQueryParameter, which returns the first value when a
        // name repeats, so duplicates collapse into one map entry.
        val url = Uri.parse(shadowOf(bluView.bluWebView).lastLoadedUrl)
        return url.path to url.queryParameterNames.associateWith { url.getQueryParameter(it) }
    }

    @Test
    fun linkageConfirmationPageCarriesItsFields() {
        bluView.openBluLinkageConfirmation(
            "900045", "+62 812-0000-0000", "device-1", "partner-token", "user@example.com",
            "https://home.example", "autodebetConsent", "900045-1", "en", isBluInvest = true
        )

        // The username was passed as "+62 812-0000-0000" and is expected with its spaces and
        // dashes stripped; isBluInvest shows as "true", and lang is the "en" passed in.
        val fields = mapOf(
            "companyCode" to "900045", "username" to "+6281200000000", "deviceId" to "device-1",
            "token" to "partner-token", "email" to "user@example.com", "homepageUrl" to "https://home.example",
            "tncConsents" to "autodebetConsent", "partnerLinkageId" to "900045-1", "isBluInvest" to "true",
            "lang" to "en"
        )
        // Map equality ignores parameter order but fails on any extra or missing parameter.
        assertEquals("/wallet/linkage-confirmation" to fields, loadedPage())
    }

    @Test
    fun billerPageCarriesItsFields() {
        // Only the named optional arguments are given, so no other optional parameters appear and
        // lang falls back to "id".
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
        // The client callbacks are called directly, with no real load, to check how each one is
        // passed on to the listener.
        val webView = bluView.bluWebView
        val client = shadowOf(webView).webViewClient
        // A main-frame request for the transfer page, handed to both error callbacks.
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

        // Called in a fixed order so the expected list below can match the events one to one.
        client.onPageStarted(webView, "https://pages.example/wallet/transfer", null)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 60)
        client.onPageFinished(webView, "https://pages.example/wallet/transfer")
        client.onReceivedError(webView, request, error)
        client.onReceivedHttpError(
            webView, request, WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", emptyMap(), null)
        )

        // Each error gives a log entry and then a failed callback, both carrying "code -
        // description": the lookup error shows ERROR_HOST_LOOKUP's value -2 and the HTTP error
        // shows its status and reason phrase.
        assertEquals(
            listOf(
                "started", "loading 60", "finished",
                "log ERROR Fail to load webview: -2 - net::ERR_NAME_NOT_RESOLVED", "failed -2 - net::ERR_NAME_NOT_RESOLVED",
                "log ERROR Fail to load webview: 503 - Service Unavailable", "failed 503 - Service Unavailable"
            ),
            events
        )
    }

    @Test
    fun initializeHandsDyMobileEachEnvironmentsSigningServer() {
        // Each environment is initialized in turn, and DYMobile's comm must then fetch server info
        // from the running server with status code 0.
        for (env in listOf(BraviNor.ENV_UAT, BraviNor.ENV_CUSTOM)) {
            BraviNor.initialize(activity, env, "app-domain")
            val answer = CompletableFuture<JSONObject>()
            // The answer may come on another thread, so a CompletableFuture carries it back; get
            // throws a TimeoutException after 60 s.
            DYMobile.getInstance().dyInitParams.comm.loadServerInfo("app-domain") { _, response -> answer.complete(response) }
            assertEquals(0, answer.get(60, TimeUnit.SECONDS).getJSONObject("status").getInt("code"))
        }
    }

    @Test
    fun deviceKeyIsCreatedOnceAndRemovedFromTheServer() {
        // The device was inited fresh for this test, so no key exists yet.
        assertFalse(BraviNor.isHavePublicKey())
        val key = runBlocking { BraviNor.generateUnboundKey("+6281200000000") }
        // single() also asserts that the first call created exactly one token.
        val token = DYSign.getInstance().factory.listTokens().single()
        // The returned key is the Base64 of the token's encoded public key.
        assertEquals(Base64.getEncoder().encodeToString(DYSign.getInstance().publicKey.encoded), key)
        assertTrue(BraviNor.isHavePublicKey())
        // A second call returns the same key and keeps the same token uid, so no new token is
        // made.
        assertEquals(key, runBlocking { BraviNor.generateUnboundKey("+6281200000000") })
        assertEquals(token.uid, DYSign.getInstance().factory.listTokens().single().uid)

        BraviNor.removeToken()
        assertFalse(BraviNor.isHavePublicKey())
        val deletedAgain = CompletableFuture<DYStatus>()
        // Deleting through the old token handle after removeToken must fail with a nonzero code.
        token.delete { deletedAgain.complete(it) }
        assertNotEquals(0, deletedAgain.get(60, TimeUnit.SECONDS).code)
    }

    @Test
    fun linkagePageCarriesTheDeviceKeyAndTheChallengeHmac() {
        val (path, fields) = awaitPage {
            // No key was created beforehand, so the publicKey read after the load must come from a
            // key that openBluLinkage made.
            bluView.openBluLinkage("900045", "+62 812-0000-0000", "device-1", "challenge-1", "challenge-id-1", "user@example.com")
        }

        val publicKey = Base64.getEncoder().encodeToString(DYSign.getInstance().publicKey.encoded)
        val expected = mapOf(
            "companyCode" to "900045", "username" to "+6281200000000", "deviceId" to "device-1",
            "challengeId" to "challenge-id-1", "email" to "user@example.com", "publicKey" to publicKey, "lang" to "id"
        )
        // Infix "to" binds looser than "-", so this pairs path with fields minus the two per-load
        // values; the signature is then checked on its own.
        assertEquals("/wallet/linkage" to expected, path to fields - "timeStamp" - "signature")
        // HMAC-SHA256 keyed by the challenge over "companyCode#normalized
        // username#deviceId#timeStamp", written as lowercase hex of two digits per byte (64
        // characters).
        val hmac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("challenge-1".toByteArray(), "HmacSHA256")) }
            .doFinal("900045#+6281200000000#device-1#${fields["timeStamp"]}".toByteArray())
        assertEquals(hmac.joinToString("") { "%02x".format(it) }, fields["signature"])
    }

    @Test
    fun signedPagesCarryTheirFieldsAndTheDeviceKeysSignature() {
        // The device key is made first so the signed pages can sign instead of asking for linkage.
        runBlocking { BraviNor.generateUnboundKey("+6281200000000") }
        val user = mapOf("companyCode" to "900045", "username" to "+6281200000000", "deviceId" to "device-1")
        // Each Triple holds the opener, the expected path suffix and fields, and a builder of the
        // signed text from the page's timeStamp; only auth and top-up put a method name first.
        val pages = listOf(
            Triple({ bluView.openBluAuth("900045", "+62 812-0000-0000", "device-1") }, "auth" to user) { t: String ->
                "openAuthWebview#900045#+6281200000000#device-1#$t"
            },
            Triple({ bluView.openBluTopUp("900045", "+6281200000000", "device-1") }, "top-up" to user) { t: String ->
                "openTopUpWebview#900045#+6281200000000#device-1#$t"
            },
            Triple(
                { bluView.openBluPayment("900045", "+6281200000000", "device-1", "va-1", "ref-1", "10000", "500", "bill", "https://thanks.example") },
                "payment" to user + mapOf(
                    "virtualAccountNumber" to "va-1", "partnerReferenceNumber" to "ref-1", "amount" to "10000",
                    "customerAdminFee" to "500", "billDescription" to "bill", "thankYouPageUrl" to "https://thanks.example"
                )
            ) { t: String -> "900045#+6281200000000#device-1#va-1#ref-1#10000#500#$t" },
            Triple(
                { bluView.openBluQris("900045", "+6281200000000", "device-1", "ref-2", "qris-code", "https://home.example") },
                "qris" to user + mapOf("partnerReferenceNumber" to "ref-2", "qrisCode" to "qris-code", "homepageUrl" to "https://home.example")
            ) { t: String -> "900045#+6281200000000#device-1#ref-2#qris-code#$t" }
        )
        for ((open, page, signed) in pages) {
            val (path, fields) = awaitPage(open)
            // "+" binds tighter than "to", so "lang" to "id" joins the field map before it is
            // paired with the path.
            assertEquals("/wallet/${page.first}" to page.second + ("lang" to "id"), path to fields - "timeStamp" - "signature")
            val verifier = Signature.getInstance("SHA256withRSA")
            verifier.initVerify(DYSign.getInstance().publicKey)
            // getValue throws if timeStamp is missing, and the !! covers its nullable value.
            verifier.update(signed(fields.getValue("timeStamp")!!).toByteArray())
            // The signature is standard Base64 of an SHA256withRSA signature made with the
            // device's key; the path is the failure message, naming the page.
            assertTrue(path, verifier.verify(Base64.getDecoder().decode(fields["signature"])))
        }
    }

    @Test
    fun withoutTheServerSigningAndKeyCreationFailAndWithoutAKeyPagesAskForLinkage() {
        runBlocking { BraviNor.generateUnboundKey("+6281200000000") }
        // The base's class-level stopServer is called directly; finally restarts the server, which
        // also clears the cached server info, so later tests in the class still have one.
        stopServer()
        try {
            bluView.openBluAuth("900045", "+6281200000000", "device-1")
            // The key exists but signing cannot reach the server, so the auth page reports
            // bluGenerateSignatureFailed.
            idleUntil { "bluGenerateSignatureFailed" in events }
            BraviNor.removeToken()
            // With the key removed, top-up asks for linkage, and linkage then fails because a key
            // cannot be created without the server.
            bluView.openBluTopUp("900045", "+6281200000000", "device-1")
            bluView.openBluLinkage("900045", "+6281200000000", "device-1", "challenge-1", "challenge-id-1")
            idleUntil { "onLinkageFailed" in events }
        } finally {
            startServer()
        }

        // Log entries are filtered out, so only the three outcome callbacks and their order are
        // checked.
        assertEquals(
            listOf("bluGenerateSignatureFailed", "bluIsNeedLinkage", "onLinkageFailed"),
            events.filter { !it.startsWith("log") }
        )
        // None of the three opens loaded a page.
        assertNull(shadowOf(bluView.bluWebView).lastLoadedUrl)
    }
}
