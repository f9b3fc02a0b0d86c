/*
 * Tests SampleActivity as openKotlinApp opens it. The tests cover the linkage URL built from the
 * channel values, the back and close buttons, the page's JavaScript bridge calls, the
 * contact-permission and file-chooser paths, and teardown of the SDK. openSample launches
 * MainActivity, sends the values, opens the SampleActivity that was started, and waits until its
 * web view has loaded a URL, so every test begins with the page loaded. Bridge calls go through
 * the AppJsHandler object registered on the web view, the same one the page's scripts call.
 */
package com.example.stream_mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.webkit.ValueCallback
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bravinor.webview.BluWebView
import com.evderex.mobile.DYMobile
import com.evderex.mobile.DYMobileUtils
import com.evderex.mobile.SignCalls
import com.evderex.mobile.WithSigningServer
import com.evderex.mobile.tokens.sign.DYSign
import com.example.stream_mobile.App.call
import io.flutter.plugin.common.BinaryMessenger.Reply
import javax.crypto.Mac
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SampleActivityTest : WithSigningServer() {
    /** Only the device's part: the app's own BraviNor.initialize is what inits the SDK. */
    @Before
    override fun initDevice() {
        SignCalls.setUpDevice()
    }

    /**
     * The URL test below expects companyCode 900045 instead of this 123456. It also expects the
     * username with spaces and dashes removed and homePageUrl renamed to homepageUrl. The other
     * values pass through unchanged.
     */
    private val values = mapOf(
        "companyCode" to "123456", "username" to "+62 812-0000-0000", "deviceId" to "device-1",
        "challenge" to "challenge-1", "challengeId" to "challenge-id-1", "email" to "user@example.com",
        "homePageUrl" to "https://home.example", "partnerLinkageId" to "900045-1", "tncConsents" to "autodebetConsent",
        "lang" to "en"
    )

    /** openKotlinApp as the Dart side sends it, and SampleActivity opened with the linkage page loaded. */
    private fun openSample(): ActivityController<SampleActivity> {
        // openKotlinApp replies with a null success value, where openSample replies true.
        assertEquals(Reply(null), App.launch().call("openKotlinApp", values))
        val sample = App.open(SampleActivity::class.java, App.nextStartedActivity()!!)
        // Waiting for the first loaded URL means the linkage URL has already been built before any
        // test touches the page.
        App.awaitLoadedUrl(App.bluWebView(sample.get()))
        return sample
    }

    /**
     * Fetches the object the page calls as AppJsHandler, so tests can invoke its methods the way
     * the page would.
     */
    private fun page(sample: SampleActivity) = shadowOf(App.bluWebView(sample)).getJavascriptInterface("AppJsHandler") as BluWebView.JsBridge

    @Test
    fun openKotlinAppOpensTheLinkagePageWithItsValues() {
        val url = Uri.parse(shadowOf(App.bluWebView(openSample().get())).lastLoadedUrl)
        (SSLSocketFactory.getDefault().createSocket("uat.wallet-test.example", 443) as SSLSocket).use {
            // Opens a TLS socket to the linkage host and checks that the default hostname verifier
            // rejects a different name for that session.
            assertFalse("host names are checked", HttpsURLConnection.getDefaultHostnameVerifier().verify("other.example", it.session))
        }

        val fields = url.queryParameterNames.associateWith { url.getQueryParameter(it)!! }
        // timeStamp is taken from the URL and used both in the signed text and in the expected
        // map.
        val timeStamp = fields.getValue("timeStamp")
        val hmac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("challenge-1".toByteArray(), "HmacSHA256")) }
        // HMAC-SHA256 keyed with the challenge value over companyCode#username#deviceId#timeStamp,
        // using the rewritten company code and username, written as lower-case hex.
        val signature = hmac.doFinal("900045#+6281200000000#device-1#$timeStamp".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals("https://uat.wallet-test.example/wallet/linkage", url.buildUpon().clearQuery().toString())
        // The whole map is compared, so any extra or missing query parameter fails the test.
        // publicKey is the Base64 of the sign token's encoded public key.
        assertEquals(
            mapOf(
                "companyCode" to "900045", "username" to "+6281200000000", "deviceId" to "device-1",
                "challengeId" to "challenge-id-1", "email" to "user@example.com", "homepageUrl" to "https://home.example",
                "tncConsents" to "autodebetConsent", "partnerLinkageId" to "900045-1",
                "publicKey" to DYMobileUtils.BytesToBase64(DYSign.getInstance().publicKey.encoded), "lang" to "en",
                "timeStamp" to timeStamp, "signature" to signature
            ),
            fields
        )
    }

    @Test
    fun backGoesBackInThePageWhileCloseAndOnCloseFinish() {
        val first = openSample().get()
        // With the web view able to go back, the back button goes back in the page exactly once
        // and leaves the activity running.
        shadowOf(App.bluWebView(first)).setCanGoBack(true)
        first.findViewById<ImageButton>(R.id.back_button).performClick()
        assertEquals(1 to false, shadowOf(App.bluWebView(first)).goBackInvocations to first.isFinishing)

        first.findViewById<ImageButton>(R.id.close_button).performClick()
        assertTrue(first.isFinishing)

        val second = openSample().get()
        // A close from the page finishes the activity only after the main looper runs, so the test
        // polls for it instead of checking at once.
        page(second).onClose()
        App.await { second.isFinishing.takeIf { it } }
    }

    @Test
    fun linkageFailedShowsTheDialogItsButtonCloses() {
        page(openSample().get()).onLinkageFailed()

        // The dialog appears after a pass of the main looper. Its title and button are found by
        // the app's own layout ids.
        val dialog = App.await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertEquals("Linkage failed", dialog.findViewById<TextView>(R.id.dialogTitle).text)
        dialog.findViewById<Button>(R.id.dialogButton).performClick()
        // Clicking the dialog's button dismisses it.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun permissionDialogRequestsAndResultsReachTheBluView() {
        val sample = openSample().get()
        page(sample).openContactActivity()
        // A contact request from the page first shows an AlertDialog titled Permission Needed. Its
        // positive button requests READ_CONTACTS.
        val dialog = App.await { ShadowDialog.getLatestDialog() as AlertDialog? }
        assertEquals("Permission Needed", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val asked = App.await { shadowOf(sample).lastRequestedPermission }
        assertArrayEquals(arrayOf(Manifest.permission.READ_CONTACTS), asked.requestedPermissions)
        // The grant is set on the shadow before the result is delivered by hand, so a later
        // permission check sees it as granted. The activity then starts a picker for phone
        // contacts.
        shadowOf(sample.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        sample.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val picker = shadowOf(sample).nextStartedActivityForResult
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, picker.intent.type)

        val picked = mutableListOf<Uri>()
        val webView = App.bluWebView(sample)
        // The file chooser goes through the web view's chrome client. The callback collects the
        // URIs handed back to the page.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { picked += it }, null)
        val gallery = shadowOf(sample).nextStartedActivityForResult
        // Returning RESULT_OK with one data URI for the chooser's intent delivers exactly that URI
        // to the callback.
        shadowOf(sample).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals(listOf(Uri.parse("content://media/1")), picked)
    }

    @Test
    fun destroyingTheScreenDestroysTheSdk() {
        // destroy on the controller runs the activity's onDestroy, and after that the SDK reports
        // that it is not initialized.
        openSample().destroy()

        assertFalse(DYMobile.getInstance().isInitialized)
    }
}
