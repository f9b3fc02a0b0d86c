/*
 * Exposes the raw SharedPreferences of the file BluSharedPref opens, and builds a new wrapper on
 * every getInstance call.
 */
package util

import android.content.Context
import android.content.SharedPreferences
import core.BluSharedPref

class BluPreferences private constructor(val sharedPreferences: SharedPreferences) {
    companion object {
        fun getInstance(context: Context): BluPreferences {
            return BluPreferences(BluSharedPref.getInstance(context).sharedPreferences)
        }
    }
}
