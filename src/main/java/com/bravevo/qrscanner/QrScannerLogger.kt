/*
 * Writes every module log line under one tag, with a single flag held in a singleton that gates
 * only debug output. Info, warning and error lines are always written, and warning and error also
 * print the throwable's stack trace separately.
 */
package com.bravevo.qrscanner

import android.util.Log

internal const val QR_SCANNER_LOG_TAG = "BluQrScannerLog"

/**
 * Logger for the QR scanner module. Debug messages are only written when debug is enabled.
 */
internal object QrScannerLogger {

    /**
     * Shared by every caller in the process and off until setDebugEnabled(true) is called.
     */
    private var isDebugEnabled: Boolean = false

    fun setDebugEnabled(enabled: Boolean) {
        isDebugEnabled = enabled
    }

    fun debug(message: String) {
        if (isDebugEnabled) {
            Log.d(QR_SCANNER_LOG_TAG, message)
        }
    }

    fun info(message: String) {
        Log.i(QR_SCANNER_LOG_TAG, message)
    }

    fun warning(message: String, throwable: Throwable) {
        Log.w(QR_SCANNER_LOG_TAG, message)
        throwable.printStackTrace()
    }

    fun error(message: String, throwable: Throwable) {
        Log.e(QR_SCANNER_LOG_TAG, message)
        throwable.printStackTrace()
    }
}
