package com.bravevo.qrscanner

import android.content.Context

/**
 * Adapter for a QR scanner provider.
 */
interface QrScannerAdapter {

    /**
     * Name of the provider.
     */
    val providerName: String

    /**
     * Starts scanning with the given provider specific [options].
     */
    fun startScanning(context: Context, options: String, listener: QrScannerListener)

    /**
     * Closes the scanner instance owned by this adapter.
     */
    fun closeScanner(context: Context)

    /**
     * Enables or disables debug logging.
     */
    fun setDebugEnabled(enabled: Boolean)
}
