/*
 * Shows the surveymonkey layout in a FlutterActivity. When a launched activity returns, it turns
 * that result code into a status string for its own caller and then closes.
 */
package com.example.stream_mobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity

class SMActivity : FlutterActivity() {

    companion object {
        const val SM_REQUEST_CODE = 0
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.surveymonkey)
        intent.getStringExtra("hash")
    }

    /**
     * The request code is not checked, so any returning activity ends this one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        val resultIntent = Intent()
        // RESULT_OK maps to COMPLETED; every other code, cancel included, maps to INCOMPLETED.
        if (resultCode == Activity.RESULT_OK) {
            resultIntent.putExtra("isSuccess", "COMPLETED")
        } else {
            resultIntent.putExtra("isSuccess", "INCOMPLETED")
        }
        // This activity always reports RESULT_OK itself, so callers must read the isSuccess extra.
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

}
