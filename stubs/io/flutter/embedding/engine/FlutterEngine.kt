// Stand-in for Flutter's embedding (io.flutter): a host program, not served by the registries this
// build reaches. Only what the app's activities call.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
