/*
 * Stand-in for Flutter's io.flutter.plugin.common (see FlutterActivity.kt): channels leave their
 * handlers in the messenger under their name instead of encoding messages.
 */
package io.flutter.plugin.common

class BinaryMessenger {
  val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
  val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()
}

class MethodCall(val method: String, val arguments: Any?) {
  /**
   * Flutter's argument returns null for null arguments, reads JSONObject arguments too and throws
   * ClassCastException for other types; this stub gives null for anything that is not a map.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
  }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface EventSink { fun success(event: Any?) }

  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink)
    fun onCancel(arguments: Any?)
  }

  fun setStreamHandler(handler: StreamHandler?) {
    if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
  }
}

interface MessageCodec<T>

class StandardMessageCodec : MessageCodec<Any?> {
  companion object { @JvmField val INSTANCE = StandardMessageCodec() }
}
