package com.bravinor.webview

import com.bravinor.log.BluLogType

/**
 * The logging callback every Blu web view listener has.
 */
interface BluBaseWebViewListener {
    fun bluLog(type: BluLogType, message: String?, error: Throwable?)
}
