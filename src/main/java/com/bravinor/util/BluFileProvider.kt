package com.bravinor.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Shares the SDK's files (shared images, downloaded PDFs) with other apps. Declared in the
 * manifest under the authority "<applicationId>.blu.provider", with the paths of
 * res/xml/blu_provider_paths.xml.
 */
class BluFileProvider : FileProvider() {
    companion object {
        fun getFileUri(context: Context, authority: String, file: File): Uri {
            return getUriForFile(context, authority, file)
        }
    }
}
