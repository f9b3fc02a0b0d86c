/*
 * Creates, caches and uses one device signing token to sign request strings for a wallet web flow,
 * and stores an MFA token in shared preferences. `initialize` must run first: it stores the
 * Context, starts DYMobile against the server chosen by environment number, and picks the web base
 * URL. `createSignToken` reuses the cached Base64 public key when both the preference and the
 * DYSign token exist; otherwise it asks DYSign for a new token and caches its key. The
 * `generate*Signature` methods join their fields with `#` and either sign through DYSign, blocking
 * until its callback arrives, or compute an HMAC locally. Without a Context, each preference
 * access throws `BluException`.
 */
package com.bravinor

import android.app.KeyguardManager
import android.content.Context
import android.provider.Settings
import android.util.Log
import com.bravevo.qrscanner.QrScannerAdapter
import com.bravinor.log.BluLogType
import com.bravinor.webview.BluBaseWebViewListener
import com.evderex.mobile.DYCoreStatus
import com.evderex.mobile.DYMobile
import com.evderex.mobile.DYMobileUtils
import com.evderex.mobile.DYStatus
import com.evderex.mobile.credentials.DYNoCredentials
import com.evderex.mobile.tokens.sign.DYSign
import com.evderex.mobile.tokens.sign.DYSignTokenFactory
import com.evderex.mobile.tokens.sign.IDYSignToken
import errors.BluException
import core.BluSharedPref
import core.BluLogConfig
import java.io.UnsupportedEncodingException
import java.security.Key
import java.security.cert.X509Certificate
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking

object BraviNor {
    /**
     * Environment numbers passed to `initialize`; they select entries in the two URL maps and are
     * stored in `BluLogConfig.env`, where anything other than `ENV_PROD` turns on the debug
     * logging of signed data.
     */
    const val ENV_PROD = 0
    const val ENV_UAT = 1
    const val ENV_DEV = 2
    const val ENV_STG = 3
    const val ENV_DRC = 4
    const val ENV_GCP = 5
    const val ENV_CUSTOM = 99

    /**
     * Web base URL chosen by `initDyMobile`. For `ENV_CUSTOM` it holds the caller's
     * `customBaseUrl`, which may be null; for other environments it holds the map value.
     */
    internal var bluBaseUrl: String? = null

    /**
     * Set by `initialize` and cleared by `destroy`. While it is null, `getBluSharedPref` throws,
     * and `removeToken` and the keyguard checks do nothing or return false.
     */
    private var context: Context? = null
    /**
     * DYMobile server per environment. Because of `withDefault`, `getValue` on an unknown number,
     * for example 7, returns the fallback URL instead of throwing `NoSuchElementException`.
     */
    private val BLU_COT_SERVER = mapOf(
        ENV_PROD to "https://app.wallet-prod.example/dyadic-mobile-server",
        ENV_DRC to "https://test-app.wallet-prod.example/dyadic-mobile-server",
        ENV_UAT to "https://uat.wallet-test.example/dyadic-mobile-server",
        ENV_GCP to "https://gcp.wallet-cloud.example/dyadic-mobile-server",
        ENV_DEV to "https://dev.wallet-test.example/dyadic-mobile-server",
        ENV_STG to "https://dev.wallet-test.example/dyadic-mobile-server",
        ENV_CUSTOM to "https://dev.wallet-test.example/dyadic-mobile-server"
    ).withDefault {
        "https://dev.wallet-test.example/dyadic-mobile-server"
    }
    /**
     * Web base URL per environment, with the same `withDefault` fallback. The `ENV_CUSTOM` entry
     * is never read, because `initDyMobile` takes the caller's URL for that case.
     */
    private val BLU_BASE_URL = mapOf(
        ENV_PROD to "https://page.wallet-prod.example/wallet",
        ENV_DRC to "https://test-page.wallet-prod.example/wallet",
        ENV_UAT to "https://uat.wallet-test.example/wallet",
        ENV_GCP to "https://gcp.wallet-cloud.example/wallet",
        ENV_DEV to "https://dev.wallet-test.example/wallet",
        ENV_STG to "https://stg2-api.partner.example/wallet",
        ENV_CUSTOM to ""
    ).withDefault {
        "https://dev.wallet-test.example/wallet"
    }
    /**
     * Set only through `addQrScannerAdapter`; null until then.
     */
    internal var qrScannerAdapter: QrScannerAdapter? = null


    /**
     * Returns the Base64 public key of the sign token, creating the token only when
     * `isHavePublicKey` reports that the cached key or the DYSign token is missing. A failed
     * creation is raised as an exception to the suspended caller.
     */
    private suspend fun createSignToken(
        username: String?,
        bluBaseWebview: BluBaseWebViewListener? = null,
    ): String? {
        // Bridges the DYSign listener callback to a suspend result. Each path below resumes the
        // continuation exactly once, so the caller is never left waiting by a branch that forgets
        // to resume.
        return suspendCoroutine { continuation ->
            if (!isHavePublicKey(bluBaseWebview)) {
                // create sign token
                val startCreateToken = System.currentTimeMillis()
                Log.i("BraviNorLog", "Start creating sign token at $startCreateToken")
                val signTokenListener = object : DYSignTokenFactory.DYInitTokenListener {
                    override fun completed(dyStatus: DYStatus, token: IDYSignToken?) {
                        try {
                            if (dyStatus.code == DYCoreStatus.DY_SUCCEED) {
                                // The encoded public key bytes are Base64-encoded. The same string
                                // is both cached and returned, so later calls can skip token
                                // creation.
                                val strPublicKey = DYMobileUtils.BytesToBase64(token!!.publicKey.encoded)
                                getBluSharedPref().putString("BLU_PUBLIC_KEY", strPublicKey)
                                if (BluLogConfig.env != ENV_PROD) Log.d("BraviNorLog", "Logging token: $strPublicKey")
                                finishLog(startCreateToken, "create sign token")
                                continuation.resume(strPublicKey)
                            } else {
                                val msg = "Logging create token failed: ${dyStatus.description}"
                                Log.e("BraviNorLog", msg)
                                finishLog(startCreateToken, "failed create sign token")
                                // A null or blank suggestion from DYSign is shown as "N/A" in the
                                // error text.
                                val suggestion = if (dyStatus.suggestion.isNullOrBlank()) {
                                    "N/A"
                                } else {
                                    dyStatus.suggestion
                                }
                                val errorMessage = String.format(
                                    "createSignToken failed with status code %d : %s. Suggestion : %s",
                                    dyStatus.code,
                                    dyStatus.description,
                                    suggestion
                                )
                                continuation.resumeWithException(Throwable(errorMessage))
                            }
                        } catch (cause: Exception) {
                            // Any exception thrown inside the success or failure handling, such as
                            // a null token on success, ends the coroutine with that exception
                            // instead of leaving it suspended.
                            cause.printStackTrace()
                            val msg = "Logging create token exception: ${cause.message}"
                            Log.e("BraviNorLog", msg)
                            finishLog(startCreateToken, "cannot create sign token")
                            continuation.resumeWithException(cause)
                        }
                    }
                }
                // No config params: DYSign creates its default token type, RSA.
                val configParams: Map<String, String>? = null
                val credentials = DYNoCredentials()
                // The token is created under the same name as the preference key. `username` is
                // passed through unchanged and may be null.
                DYSign.getInstance().createSignToken("BLU_PUBLIC_KEY", username, credentials, configParams, signTokenListener)
            } else {
                // Key already present: returns the cached value without calling DYSign.
                continuation.resume(getBluSharedPref().getString("BLU_PUBLIC_KEY"))
            }
        }
    }

    /**
     * Logs the elapsed wall-clock time since `startTimetoLog`. For example, a start of 1000 and a
     * finish of 1250 log "250 ms".
     */
    internal fun finishLog(startTimetoLog: Long, action: String) {
        val finishTimeToLog = System.currentTimeMillis()
        Log.i("BraviNorLog", "Finish $action token at $finishTimeToLog")
        val durationToLog = finishTimeToLog - startTimetoLog
        Log.i("BraviNorLog", "$action duration: $durationToLog ms")
    }

    /**
     * Precondition: `initialize` has been called and `destroy` has not, otherwise this throws
     * `BluException`.
     */
    internal fun getBluSharedPref(): BluSharedPref {
        return context?.let { BluSharedPref.getInstance(it) } ?: throw BluException("Context has not been initialized")
    }

    /**
     * Exceptions from DYMobile init or the URL lookup are only logged. A failed init therefore
     * leaves `bluBaseUrl` unchanged and does not stop `initialize`.
     */
    private fun initDyMobile(
        environmentServer: Int,
        prefix: String,
        bluBaseUrl: String? = null
    ) {
        try {
            // With no Context, DYMobile init is skipped, but the base URL is still chosen below.
            context?.let {
                DYMobile.getInstance().init(it, BLU_COT_SERVER.getValue(environmentServer), null, prefix, null as X509Certificate?)
            }
            // Example: `ENV_STG` (3) gives the stg2 partner URL, while `ENV_CUSTOM` (99) gives the
            // `bluBaseUrl` argument as-is.
            this.bluBaseUrl = when (environmentServer) {
                ENV_CUSTOM -> {
                    bluBaseUrl
                }
                else -> {
                    BLU_BASE_URL.getValue(environmentServer)
                }
            }
        } catch (initException: Exception) {
            val exceptionMessageToLog = "Logging init exception: ${initException.message}"
            Log.e("BraviNorLog", exceptionMessageToLog)
        }
    }

    /**
     * True only if the KeyguardManager reports the device as secure; false when there is no
     * Context.
     */
    private fun isDeviceLocked(): Boolean {
        val keyguardManager = context?.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        return keyguardManager?.isDeviceSecure ?: false
    }

    /**
     * Returns `isKeyguardSecure`, and false when there is no Context or no KeyguardManager.
     */
    private fun isPasswordOrPinSet(): Boolean {
        val keyguardManager = context?.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        return keyguardManager?.isKeyguardSecure ?: false
    }

    /**
     * Reads `LOCK_PATTERN_ENABLED` from secure settings. A value of 1 means a pattern is set; a
     * missing setting throws `SettingNotFoundException`, which is mapped to false.
     */
    private fun isPatternSet(): Boolean {
        val contentResolver = context?.contentResolver
        return try {
            val lockPatternEnabled = Settings.Secure.getInt(
                contentResolver,
                Settings.Secure.LOCK_PATTERN_ENABLED
            )
            lockPatternEnabled == 1
        } catch (cause: Settings.SettingNotFoundException) {
            val debugMessage = "Can't check whether the device lock pattern is set or not - ${cause.message}"
            if (BluLogConfig.env != ENV_PROD) Log.d("BraviNorLog", debugMessage)
            false
        }
    }

    /**
     * Returns the object itself so calls can be chained after `initialize`.
     */
    fun <T: QrScannerAdapter> addQrScannerAdapter(adapter: T): BraviNor {
        this.qrScannerAdapter = adapter
        return this
    }

    /**
     * Clears the Context before shutting down DYMobile. After this, preference-based calls throw
     * until `initialize` runs again.
     */
    fun destroy() {
        context = null
        DYMobile.getInstance().destroy()
    }

    /**
     * Signs "openAuthWebview#companyCode#username#deviceId#timeStamp". For example, C1, u1, d1 and
     * 123 sign "openAuthWebview#C1#u1#d1#123"; a null field appears as the text "null".
     */
    internal fun generateAuthSignature(
        companyCode: String?,
        username: String?,
        deviceId: String?,
        timeStamp: String?,
    ): String {
        val dataToSign = "openAuthWebview#$companyCode#$username#$deviceId#$timeStamp".toByteArray()
        if (BluLogConfig.env != ENV_PROD) Log.d("BraviNorLog", "Logging auth sign: ${DYMobileUtils.BytesToUTF8(dataToSign)}")
        // Blocks the calling thread until the DYSign listener resumes, so this should not be
        // called where blocking is not allowed.
        return runBlocking { generateDigitalSignature(dataToSign) }
    }

    /**
     * Signs the bytes with the existing DYSign token and returns the signature in Base64. A
     * non-success status becomes a Throwable that carries the code, description and suggestion.
     */
    internal suspend fun generateDigitalSignature(stringToSign: ByteArray?): String {
        val startSignToken = System.currentTimeMillis()
        Log.i("BraviNorLog", "Start generate digital signature at $startSignToken")
        return suspendCoroutine { continuation ->
            val signListener = object : IDYSignToken.DYSignListener {
                override fun completed(response: DYStatus, signature: ByteArray?) {
                    if (response.code == DYCoreStatus.DY_SUCCEED) {
                        if (BluLogConfig.env != ENV_PROD) Log.d("BraviNorLog", "Logging digital signature: ${DYMobileUtils.BytesToBase64(signature)}")
                        finishLog(startSignToken, "generate digital signature")
                        continuation.resume(DYMobileUtils.BytesToBase64(signature))
                    } else {
                        val errorMessage = "Logging sign token failed: ${response.description}"
                        Log.e("BraviNorLog", errorMessage)
                        finishLog(startSignToken, "failed generate digital signature")
                        val suggestion = if (response.suggestion.isNullOrBlank()) {
                            "N/A"
                        } else {
                            response.suggestion
                        }
                        continuation.resumeWithException(
                            Throwable(
                                String.format(
                                    "generateDigitalSignature failed with status %d : %s. Suggestion : %s",
                                    response.code,
                                    response.description,
                                    suggestion
                                )
                            )
                        )
                    }
                }
            }
            // Only `UnsupportedEncodingException` from starting the sign call is caught here.
            // Other exceptions thrown by `sign` leave the coroutine builder and reach the caller
            // directly.
            try {
                DYSign.getInstance().sign(
                    stringToSign,
                    DYNoCredentials(),
                    null,
                    signListener
                )
            } catch (cause: UnsupportedEncodingException) {
                cause.printStackTrace()
                val exceptionMessage = "Logging sign token exception: ${cause.message}"
                Log.e("BraviNorLog", exceptionMessage)
                finishLog(startSignToken, "generate digital signature not supported")
                continuation.resumeWithException(cause)
            }
        }
    }

    /**
     * Computes HMAC-SHA256 locally, keyed by the challenge's UTF-8 bytes, over
     * "companyCode#username#deviceId#timeStamp". The challenge is not part of the message, and no
     * DYSign token is needed.
     */
    internal fun generateLinkageSignature(
        companyCode: String?,
        username: String?,
        deviceId: String?,
        challenge: String?,
        timeStamp: String?
    ): String {
        val startGenerateSignatureLinkage = System.currentTimeMillis()
        Log.i("BraviNorLog", "Start generate linkage signature at $startGenerateSignatureLinkage")
        val signer = Mac.getInstance("HmacSHA256")
        val challengeByte: ByteArray? = challenge?.toByteArray()
        // A null or empty challenge makes `SecretKeySpec` throw `IllegalArgumentException`, so a
        // challenge must be supplied.
        val signingKey: Key = SecretKeySpec(challengeByte, "HmacSHA256")
        signer.init(signingKey)
        val linkageMessage: ByteArray = "$companyCode#$username#$deviceId#$timeStamp".toByteArray()
        if (BluLogConfig.env != ENV_PROD) Log.d("BraviNorLog", "Logging linkage: ${DYMobileUtils.BytesToUTF8(linkageMessage)}")
        val linkageSignature: ByteArray? = signer.doFinal(linkageMessage)
        // The 32-byte MAC is written as 64 lowercase hex characters; `Locale.US` keeps the
        // lowercasing independent of the device locale.
        val signatureString: String = DYMobileUtils.bytesToHex(linkageSignature).lowercase(Locale.US)
        if (BluLogConfig.env != ENV_PROD) Log.d("BraviNorLog", "Logging linkage signature: $signatureString")
        finishLog(startGenerateSignatureLinkage, "generate linkage signature")
        return signatureString
    }

    /**
     * Signs the eight fields in this fixed order, joined by `#`. The receiver must rebuild the
     * same order to verify the signature.
     */
    internal fun generatePaymentSignature(
        companyCode: String?,
        username: String?,
        deviceId: String?,
        virtualAccountNumber: String?,
        partnerRefNo: String?,
        amount: String?,
        customerAdminFee: String?,
        timeStamp: String?
    ): String {
        val dataToSign = "$companyCode#$username#$deviceId#$virtualAccountNumber#$partnerRefNo#$amount#$customerAdminFee#$timeStamp".toByteArray()
        if (BluLogConfig.env != ENV_PROD) Log.d("BraviNorLog", "Logging payment: ${DYMobileUtils.BytesToUTF8(dataToSign)}")
        return runBlocking { generateDigitalSignature(dataToSign) }
    }

    /**
     * Signs "companyCode#username#deviceId#partnerRefNo#qrCode#timeStamp" with the DYSign token,
     * blocking until the result arrives.
     */
    internal fun generateQrisSignature(
        companyCode: String?,
        username: String?,
        deviceId: String?,
        partnerRefNo: String?,
        qrCode: String?,
        timeStamp: String?
    ): String {
        val dataToSign = "$companyCode#$username#$deviceId#$partnerRefNo#$qrCode#$timeStamp".toByteArray()
        if (BluLogConfig.env != ENV_PROD) Log.d("BraviNorLog", "Logging qris: ${DYMobileUtils.BytesToUTF8(dataToSign)}")
        return runBlocking { generateDigitalSignature(dataToSign) }
    }

    /**
     * Same as `generateAuthSignature`, but with the prefix "openTopUpWebview", so the two
     * signatures differ even when every other field matches.
     */
    internal fun generateTopUpSignature(
        companyCode: String?,
        username: String?,
        deviceId: String?,
        timeStamp: String?,
    ): String {
        val dataToSign = "openTopUpWebview#$companyCode#$username#$deviceId#$timeStamp".toByteArray()
        if (BluLogConfig.env != ENV_PROD) Log.d("BraviNorLog", "Logging auth sign: ${DYMobileUtils.BytesToUTF8(dataToSign)}")
        return runBlocking { generateDigitalSignature(dataToSign) }
    }

    /**
     * Returns the existing or newly created public key; the work is done by `createSignToken`.
     */
    internal suspend fun generateUnboundKey(
        username: String?,
        bluBaseWebview: BluBaseWebViewListener? = null,
    ): String? {
        return createSignToken(username, bluBaseWebview)
    }

    /**
     * Builds a JSON string by interpolation, so the stored values are inserted without escaping.
     */
    fun getMfaToken(): String {
        val token = getBluSharedPref().getString("BLU_MFA_TOKEN")
        val expiryTime = getBluSharedPref().getString("BLU_MFA_EXP_TIME")
        return "{\"token\":\"$token\", \"expiryTime\":\"$expiryTime\"}"
    }

    @JvmOverloads
    fun initialize(
        context: Context,
        envNo: Int,
        cotDomain: String,
        customBaseUrl: String? = null
    ) {
        // The Context must be stored before `initDyMobile`, which reads it to start DYMobile.
        this.context = context
        initDyMobile(envNo, cotDomain, customBaseUrl)
        // Set after init, so any logging during `initDyMobile` still sees the previous environment
        // value.
        BluLogConfig.env = envNo
    }

    /**
     * True only when the cached key is non-blank and DYSign also reports a sign token. A cached
     * key without a token, or a token without a cached key, counts as missing and leads
     * `createSignToken` to create a new token.
     */
    fun isHavePublicKey(bluBaseWebView: BluBaseWebViewListener? = null): Boolean {
        val publicKey = getBluSharedPref().getString("BLU_PUBLIC_KEY")
        val publicKeyMissing = publicKey.isNullOrBlank()
        val havePublicKey = !publicKeyMissing
        val haveToken = DYSign.getInstance().signTokenExists()
        Log.i("BraviNorLog", "linkagee isHavePublicKey ${havePublicKey} ${haveToken}")
        val isHavePublicKey: Boolean = when {
            publicKeyMissing || !haveToken -> false
            else -> true
        }
        if (!isHavePublicKey) {
            // Chooses a log reason for each missing case. The `else` branch covers a key that is
            // present with no token.
            val reason = when {
                publicKeyMissing && !haveToken -> "does not have public key & token is not exist or invalid"
                publicKeyMissing -> "does not have public key"
                else -> "token is not exist or invalid"
            }
            Log.i("BraviNorLog", "isHavePublicKey is false because ${reason}")
            bluBaseWebView?.bluLog(
                BluLogType.INFO,
                "isHavePublicKey is false because ${reason}",null
            )
        }
        return isHavePublicKey
    }

    /**
     * Does nothing when there is no Context. Otherwise it removes the cached key and deletes the
     * DYSign token, ignoring the callback result, so the next `createSignToken` builds a new
     * token.
     */
    fun removeToken(bluBaseWebview: BluBaseWebViewListener? = null, from: String? = null) {
        context?.let {
            val removeTokenLog = "Removing token -- called from $from"
            Log.i("BraviNorLog", removeTokenLog)
            bluBaseWebview?.bluLog(
                BluLogType.INFO,
                removeTokenLog,null
            )
            getBluSharedPref().let { pref ->
                pref.remove("BLU_PUBLIC_KEY")
            }
            DYSign.getInstance().deleteSignToken { }
        }
    }

    /**
     * Overwrites both MFA preferences that `getMfaToken` reads back.
     */
    fun storeMfaToken(token: String, expTime: String) {
        getBluSharedPref().let {
            it.putString("BLU_MFA_TOKEN", token)
            it.putString("BLU_MFA_EXP_TIME", expTime)
        }
    }
}
