// Stand-in for Flutter's embedding (io.flutter): a host program, not served by the registries this
// build reaches. Only what the app's activities call, and the Dart side's call into a channel.
package io.flutter.plugin.common

/**
 * Carries method calls between the Dart side and the channels the app registered on it.
 */
class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /**
     * What the Dart side gets back: a value, an error (a PlatformException there), or
     * notImplemented (a MissingPluginException there).
     */
    data class Reply(val value: Any?, val error: String? = null, val notImplemented: Boolean = false)

    /**
     * The Dart side's invokeMethod: hands the call to the channel's handler on this thread and
     * returns its reply (null while it has not replied). An exception the handler throws comes back
     * as an error with code "error".
     */
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): Reply? {
        var reply: Reply? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply(null, "$errorCode: $errorMessage")
            }
            override fun notImplemented() { reply = Reply(null, notImplemented = true) }
        }
        try {
            handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, null)
        }
        return reply
    }
}
