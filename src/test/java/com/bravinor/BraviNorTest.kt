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
import util.BluLogger

@RunWith(RobolectricTestRunner::class)
class BraviNorTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun initializeSetsEachEnvironmentsBaseUrlAndLogLevel() {
        val baseUrls = mapOf(
            BraviNor.ENV_PROD to "https://page.wallet-prod.example/wallet",
            BraviNor.ENV_UAT to "https://uat.wallet-test.example/wallet",
            BraviNor.ENV_DEV to "https://dev.wallet-test.example/wallet",
            BraviNor.ENV_STG to "https://stg2-api.partner.example/wallet",
            BraviNor.ENV_DRC to "https://test-page.wallet-prod.example/wallet",
            BraviNor.ENV_GCP to "https://gcp.wallet-cloud.example/wallet"
        )
        for ((env, baseUrl) in baseUrls) {
            BraviNor.initialize(context, env, "app-domain")
            assertEquals(baseUrl, BraviNor.bluBaseUrl)
            assertEquals(env, BluLogConfig.env)
            assertEquals(env, BluLogger.logLevel)
            assertTrue(DYMobile.getInstance().isInitialized)
        }

        BraviNor.initialize(context, BraviNor.ENV_CUSTOM, "app-domain", "https://pages.example/wallet")
        assertEquals("https://pages.example/wallet", BraviNor.bluBaseUrl)
    }

    @Test
    fun destroyedSdkRefusesItsPreferences() {
        BraviNor.initialize(context, BraviNor.ENV_UAT, "app-domain")
        BraviNor.destroy()

        assertFalse(DYMobile.getInstance().isInitialized)
        assertThrows(BluException::class.java) { BraviNor.getMfaToken() }
        assertThrows(BluException::class.java) { BraviNor.storeMfaToken("mfa-token", "1767225600") }
    }

    @Test
    fun storedMfaTokenIsReadBack() {
        BraviNor.initialize(context, BraviNor.ENV_UAT, "app-domain")
        BraviNor.storeMfaToken("mfa-token", "1767225600")

        assertEquals("{\"token\":\"mfa-token\", \"expiryTime\":\"1767225600\"}", BraviNor.getMfaToken())
    }
}
