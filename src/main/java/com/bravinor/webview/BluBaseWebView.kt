package com.bravinor.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import com.bravinor.BraviNor

/**
 * What the Blu web views share.
 */
open class BluBaseWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    /**
     * The username as the pages take it: a phone number without the spaces and dashes it may be
     * written with.
     */
    protected fun checkPhoneNumber(username: String): String {
        return username.filterNot { it.isWhitespace() || it == '-' }
    }

    /**
     * The message signed with the device's sign token, in Base64. Throws when signing fails.
     */
    @Suppress("FunctionName")
    protected suspend fun SignMessageCoroutine(message: String): String {
        return BraviNor.generateDigitalSignature(message.toByteArray())
    }
}
