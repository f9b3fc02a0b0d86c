/*
 * Covers two screens outside the channel flow. SMActivity turns a survey's result into an
 * isSuccess extra. NativeFormActivity is checked only for being declared in the manifest and
 * reaching the resumed stage.
 */
package com.example.stream_mobile

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    @Test
    fun surveyScreenReportsWhetherTheSurveyCompleted() {
        val outcomes = listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED).map { resultCode ->
            val survey = Robolectric.buildActivity(SMActivity::class.java, Intent().putExtra("hash", "survey-1")).setup().get()
            assertNotNull(survey.findViewById<View>(R.id.surveymonkey))
            // Each result code gets a freshly built activity. The result arrives under
            // SM_REQUEST_CODE, as if the survey it launched had returned.
            shadowOf(survey).callOnActivityResult(SMActivity.SM_REQUEST_CODE, resultCode, null)
            Triple(shadowOf(survey).resultCode, shadowOf(survey).resultIntent.getStringExtra("isSuccess"), survey.isFinishing)
        }

        // Both cases finish with RESULT_OK. Only the isSuccess extra tells them apart: OK maps to
        // COMPLETED and a cancelled survey maps to INCOMPLETED.
        assertEquals(listOf(Triple(Activity.RESULT_OK, "COMPLETED", true), Triple(Activity.RESULT_OK, "INCOMPLETED", true)), outcomes)
    }

    @Test
    fun nativeFormScreenOpens() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, NativeFormActivity::class.java)
        // A null from resolveActivity means the manifest does not declare the activity, and the
        // assertion message says so.
        assertNotNull("not in the manifest", app.packageManager.resolveActivity(intent, 0))
        val form = Robolectric.buildActivity(NativeFormActivity::class.java, intent).setup().get()

        // setup drives the activity through create, start and resume. The lifecycle registry
        // confirms that it reached RESUMED.
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(form))
    }
}
