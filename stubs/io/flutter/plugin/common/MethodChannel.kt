// Stand-in for the Flutter engine's API.
package io.flutter.plugin.common

interface BinaryMessenger {
    /**
     * Flutter's send takes an encoded ByteBuffer, while this stub receives the MethodCall
     * unencoded.
     */
    fun send(channel: String, call: MethodCall)
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}

class MethodCall(val method: String, val arguments: Any?) {
    fun <T> argument(key: String) = (arguments as Map<*, *>)[key] as T
}

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)
}
