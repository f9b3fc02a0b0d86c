package helper

import android.util.Log
import com.bravinor.BraviNor
import core.BluLogConfig

object BluLog {
    private const val TAG = "BraviNorLog"

    /**
     * Written only when BraviNor was initialised with an environment other than ENV_PROD.
     */
    fun d(message: String) {
        if (BluLogConfig.env != BraviNor.ENV_PROD) Log.d(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
