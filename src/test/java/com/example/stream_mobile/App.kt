package com.example.stream_mobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.bravinor.BluView
import com.bravinor.webview.BluWebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test helper: the app started as the launcher starts it, and the Dart side's calls into its channel. */
object App {
    const val CHANNEL = "com.example.flutter_kotlin_app/kotlin_app"

    fun launchIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        return app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java, launchIntent()).setup().get()

    fun MainActivity.call(method: String, arguments: Any? = null) =
        flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod(CHANNEL, method, arguments)

    fun nextStartedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Creates and shows the activity of the intent the app started. */
    fun <T : Activity> open(type: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    /** Runs the main looper until the condition holds (background work posts back to it). */
    fun <T> await(seconds: Int = 60, value: () -> T?): T {
        repeat(seconds * 20) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    fun awaitLoadedUrl(webView: WebView): String = await { shadowOf(webView).lastLoadedUrl }

    fun bluWebView(sample: SampleActivity): BluWebView = sample.findViewById<BluView>(R.id.bluView)!!.bluWebView
}
