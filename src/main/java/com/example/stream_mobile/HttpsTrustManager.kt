package com.example.stream_mobile

import android.annotation.SuppressLint
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/**
 * Trusts every server certificate and host name for the HTTPS connections of this process
 * (Volley's included): for the sample's test servers only.
 */
@SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
object HttpsTrustManager : X509TrustManager {
    fun allowAllSSL() {
        HttpsURLConnection.setDefaultHostnameVerifier { _, _ -> true }
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(this), null)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
