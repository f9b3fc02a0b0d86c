/*
 * Gives helper code key removal on the SDK's preferences file, and builds a new wrapper over
 * BluSharedPref on each getInstance call.
 */
package helper

import android.content.Context
import core.BluSharedPref

class BluSharedPreference private constructor(private val preferences: BluSharedPref) {
    fun remove(key: String) {
        preferences.remove(key)
    }

    companion object {
        fun getInstance(context: Context): BluSharedPreference {
            return BluSharedPreference(BluSharedPref.getInstance(context))
        }
    }
}
