/*
 * Calls MainActivity's method channel the way the Dart side does, through App.call, and compares
 * each answer as a whole Reply value. The tests cover the launcher entry, the two auto-time
 * queries read from Settings.Global, opening the date settings screen, a method name the channel
 * does not know, and openKotlinApp failing on a value that is missing.
 */
package com.example.stream_mobile

import android.content.Intent
import android.provider.Settings
import com.example.stream_mobile.App.call
import io.flutter.plugin.common.BinaryMessenger.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherStartsMainActivity() {
        assertEquals(MainActivity::class.java.name, App.launchIntent().component!!.className)
    }

    @Test
    fun timeSettingsAnswerAsSettingsGlobalHoldsThem() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // The two settings are set to opposite values before launch. This shows that each query
        // reads its own setting.
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 1)
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME_ZONE, 0)
        val app = App.launch()

        assertEquals(Reply(true), app.call("timeIsAuto"))
        assertEquals(Reply(false), app.call("timeZoneIsAuto"))
    }

    @Test
    fun openSettingStartsTheDateSettingsScreen() {
        assertEquals(Reply(true), App.launch().call("openSetting"))

        val started = App.nextStartedActivity()!!
        // Action and flags are compared as one pair, so the flags must be exactly
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Settings.ACTION_DATE_SETTINGS to Intent.FLAG_ACTIVITY_NEW_TASK, started.action to started.flags)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // An unknown method name gets the not-implemented reply, even when arguments are passed.
        assertEquals(Reply(null, notImplemented = true), App.launch().call("openCamera", mapOf("lang" to "id")))
    }

    @Test
    fun openKotlinAppWithAKeyMissingFailsAtItsCast() {
        // Sends only two of the keys that SampleActivityTest passes. The cast of a missing value
        // to String fails, its message comes back as the error reply, and no activity is started.
        val values = mapOf("companyCode" to "900045", "username" to "+6281200000000")

        val reply = App.launch().call("openKotlinApp", values)

        assertEquals(Reply(null, "error: null cannot be cast to non-null type kotlin.String"), reply)
        assertNull(App.nextStartedActivity())
    }
}
