package com.bravinor

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone

object BluContactHelper {
    private val columns = arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_THUMBNAIL_URI)

    /**
     * The picked phone entry's "display_name", "data1" (the number) and "photo_thumb_uri". Empty
     * when the entry cannot be read.
     */
    fun getContact(context: Context?, uri: Uri): Map<String, String?> {
        context?.contentResolver?.query(uri, columns, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                return columns.associateWith { cursor.getString(cursor.getColumnIndexOrThrow(it)) }
            }
        }
        return emptyMap()
    }
}
