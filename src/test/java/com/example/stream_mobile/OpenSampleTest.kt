/*
 * Tests openSample, which starts SampleActivity, which fetches a challenge from a partner API
 * before it loads the linkage page. StandIns.startPartnerApi runs that API with a given signature
 * secret and exposes what it served through an input stream. The first test reads the challenge
 * the API served and recomputes the page's HMAC-SHA256 signature from it. The second test gives
 * the API a different secret and expects an auth failure printed to stdout, no page load, and the
 * screen still open.
 */
package com.example.stream_mobile

import android.net.Uri
import com.evderex.mobile.SignCalls
import com.evderex.mobile.WithSigningServer
import com.example.stream_mobile.App.call
import io.flutter.plugin.common.BinaryMessenger.Reply
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class OpenSampleTest : WithSigningServer() {
    /** Only the device's part: the app's own BraviNor.initialize is what inits the SDK. */
    @Before
    override fun initDevice() {
        SignCalls.setUpDevice()
    }

    /** openSample as the Dart side sends it, and the SampleActivity it started. */
    private fun openSample(): SampleActivity {
        // openSample replies true and starts SampleActivity itself. The intent it started is then
        // used to build and show that activity.
        assertEquals(Reply(true), App.launch().call("openSample"))
        return App.open(SampleActivity::class.java, App.nextStartedActivity()!!).get()
    }

    @Test
    fun openSampleLoadsTheLinkagePageWithThePartnersChallenge() {
        val partner = StandIns.startPartnerApi("YOUR_SIGNATURE_SECRET")
        try {
            val url = Uri.parse(App.awaitLoadedUrl(App.bluWebView(openSample())))

            // The partner API writes one line of three space-separated fields. The second field is
            // the challenge id and the third is the challenge, which becomes the HMAC key.
            val (_, challengeId, challenge) = partner.inputStream.bufferedReader().readLine().split(" ")
            val fields = url.queryParameterNames.associateWith { url.getQueryParameter(it)!! }
            val hmac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(challenge.toByteArray(), "HmacSHA256")) }
            // The signed text is company code, username, device id and the page's own timeStamp,
            // joined with #. Reading timeStamp from the URL keeps the check independent of the
            // clock.
            val message = "900045#+6281200000000#00000000-0000-0000-0000-000000000000#${fields["timeStamp"]}"
            assertEquals("https://uat.wallet-test.example/wallet/linkage", url.buildUpon().clearQuery().toString())
            assertEquals(challengeId, fields["challengeId"])
            // The signature field is the lower-case hex of the HMAC, two digits per byte.
            assertEquals(hmac.doFinal(message.toByteArray()).joinToString("") { "%02x".format(it) }, fields["signature"])
            assertEquals(listOf("900045", "+6281200000000", "autodebetConsent"), listOf(fields["companyCode"], fields["username"], fields["tncConsents"]))
        } finally {
            StandIns.stop(partner)
        }
    }

    @Test
    fun aWrongSignatureIsRefusedAndNoPageLoads() {
        // A secret other than the one the first test uses makes the partner call fail.
        val partner = StandIns.startPartnerApi("another-secret")
        val stdout = System.out
        val out = ByteArrayOutputStream()
        // The failure is detected from a line printed to stdout. Autoflush makes each print
        // visible to the polling loop at once.
        System.setOut(PrintStream(out, true))
        try {
            val sample = openSample()

            // Runs the main looper until the captured output names Volley's AuthFailureError.
            App.await { out.toString().takeIf { it.contains("Error: com.android.volley.AuthFailureError") } }
            assertNull(shadowOf(App.bluWebView(sample)).lastLoadedUrl)
            // After the failure no URL was loaded, and the activity is still open.
            assertFalse(sample.isFinishing)
        } finally {
            System.setOut(stdout)
            StandIns.stop(partner)
        }
    }
}
