// Stand-in for Flutter's embedding (io.flutter): a host program, not served by the registries this
// build reaches. Only what the app's activities call.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
