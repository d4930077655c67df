// Stand-in for the Flutter engine's API.
package io.flutter.embedding.engine.plugins

import android.content.Context

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Unlike Flutter's binding, this one takes only a context and a messenger.
     */
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: io.flutter.plugin.common.BinaryMessenger)
}
