// Stand-in for Flutter's embedding (io.flutter): a host program, not served by the registries this
// build reaches. Only what the app's activities call.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/**
 * An activity whose Dart side is the engine's messenger: onCreate sets up flutterEngine, and
 * nothing is drawn for Flutter.
 */
open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
    }
}
