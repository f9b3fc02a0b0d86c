package com.example.stream_mobile

import com.evderex.mobile.SignCalls
import com.example.stream_mobile.App.call
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIns

/**
 * The start command (README): the app run in Robolectric as a user starts it. It starts the
 * stand-in servers the call needs, does the device's part, launches the launcher activity, has the
 * Dart side send the method -Dstart.method with the JSON object -Dstart.args as its arguments, and
 * prints the reply and what the app did. Surefire's default includes leave it out of the plain test
 * run; -Dtest=StartApp runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val method = requireNotNull(System.getProperty("start.method")) { "name the method: -Dstart.method=..." }
        val arguments = System.getProperty("start.args")?.let { JSONObject(it) }?.let { json ->
            json.keys().asSequence().associateWith { json.get(it) }
        }
        val servers = mutableListOf<Process>()
        if (method == "openKotlinApp" || method == "openSample") servers += StandIns.startSigningServer()
        if (method == "openSample") servers += StandIns.startPartnerApi("YOUR_SIGNATURE_SECRET")
        try {
            SignCalls.setUpDevice()
            val main = App.launch()
            println("[start] launched ${main.componentName.className}")
            println("[start] $method replied ${main.call(method, arguments)}")
            val started = App.nextStartedActivity() ?: return
            println("[start] app started $started ${started.extras?.let { e -> e.keySet().associateWith { e.get(it) } } ?: ""}")
            if (started.component?.className == SampleActivity::class.java.name) {
                val sample = App.open(SampleActivity::class.java, started).get()
                println("[start] Blu view loaded ${App.awaitLoadedUrl(App.bluWebView(sample))}")
            }
        } finally {
            servers.forEach { StandIns.stop(it) }
        }
    }
}
