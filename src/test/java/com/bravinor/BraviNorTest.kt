/*
 * Robolectric tests of BraviNor's process-wide state: initialize picks the base URL for the
 * environment, sets the log environment and inits DYMobile, while destroy uninits DYMobile and
 * makes the MFA token calls throw. No teardown runs, so each test first calls initialize itself.
 */
package com.bravinor

import android.content.Context
import com.evderex.mobile.DYMobile
import core.BluLogConfig
import errors.BluException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BraviNorTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun initializeSetsTheEnvironmentsBaseUrl() {
        BraviNor.initialize(context, BraviNor.ENV_UAT, "app-domain")
        // ENV_UAT has a fixed base URL and ignores the missing fourth argument.
        assertEquals("https://uat.wallet-test.example/wallet", BraviNor.bluBaseUrl)
        assertEquals(BraviNor.ENV_UAT, BluLogConfig.env)
        assertTrue(DYMobile.getInstance().isInitialized)

        // Initializing again without a destroy is accepted; ENV_CUSTOM takes its base URL from the
        // fourth argument.
        BraviNor.initialize(context, BraviNor.ENV_CUSTOM, "app-domain", "https://pages.example/wallet")
        assertEquals("https://pages.example/wallet", BraviNor.bluBaseUrl)
    }

    @Test
    fun destroyedSdkRefusesItsPreferences() {
        BraviNor.initialize(context, BraviNor.ENV_UAT, "app-domain")
        BraviNor.destroy()

        assertFalse(DYMobile.getInstance().isInitialized)
        // Both the read and the write throw BluException once the SDK is destroyed.
        assertThrows(BluException::class.java) { BraviNor.getMfaToken() }
        assertThrows(BluException::class.java) { BraviNor.storeMfaToken("mfa-token", "1767225600") }
    }

    @Test
    fun storedMfaTokenIsReadBack() {
        BraviNor.initialize(context, BraviNor.ENV_UAT, "app-domain")
        BraviNor.storeMfaToken("mfa-token", "1767225600")

        // Compared as exact text, spacing included; the expiry comes back as the string that was
        // passed in.
        assertEquals("{\"token\":\"mfa-token\", \"expiryTime\":\"1767225600\"}", BraviNor.getMfaToken())
    }
}
