package core

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * The SDK's one preferences file. helper.BluSharedPreference and util.BluPreferences read and
 * write the same file through this class.
 */
class BluSharedPref private constructor(val sharedPreferences: SharedPreferences) {
    fun putString(key: String, value: String) {
        sharedPreferences.edit { putString(key, value) }
    }

    fun getString(key: String): String? = sharedPreferences.getString(key, null)

    fun remove(key: String) {
        sharedPreferences.edit { remove(key) }
    }

    companion object {
        private const val PREFERENCES_NAME = "blu_preferences"

        fun getInstance(context: Context): BluSharedPref {
            return BluSharedPref(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE))
        }
    }
}
