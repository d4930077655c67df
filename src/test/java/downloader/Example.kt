/*
 * Runs the download plugin under Robolectric against a fake engine. Host acts as both messenger
 * and result, attaches the plugin and keeps the handler the plugin registers. Tests invoke methods
 * through call(). move() then sets shadow download status and byte counts and advances the looper,
 * so the plugin's updates collect in calls.
 */
package downloader

import android.app.DownloadManager.*
import io.flutter.plugin.common.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*

/** Plays the Flutter engine and the download service. */
@RunWith(RobolectricTestRunner::class)
abstract class Host : BinaryMessenger, MethodChannel.Result {
    // Argument maps of the plugin's updates, in the order they were sent.
    val calls = mutableListOf<Map<*, *>>()
    var handler: MethodChannel.MethodCallHandler? = null
    // call() returns whatever this holds after the handler runs and never clears it between calls.
    var answer: Any? = null
    val binding = io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), this)
    val plugin = NativeFlutterDownloaderPlugin().apply { onAttachedToEngine(binding) }

    override fun send(channel: String, call: MethodCall) {
        println("${call.method} ${call.arguments}")
        calls += call.arguments as Map<*, *>
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) { this.handler = handler }
    override fun success(result: Any?) { answer = result }
    override fun notImplemented() { answer = "notImplemented" }

    fun call(method: String, url: String) =
        handler!!.onMethodCall(MethodCall(method, mapOf("url" to url, "fileName" to url.substringAfterLast('/'))), this).let { answer }

    fun move(status: Int, bytes: Long, total: Long, vararg ids: Long) {
        val manager = Shadows.shadowOf(binding.applicationContext.getSystemService(android.app.DownloadManager::class.java))
        for (id in ids) Shadows.shadowOf(manager.getRequest(id)).apply { setStatus(status); bytesSoFar = bytes; totalSize = total }
        // Advancing the main looper one second runs any callbacks due, so the plugin sees the new
        // shadow state.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
    }
}

class Example : Host() {
    @Test
    fun run() {
        val ids = System.getProperty("urls").split(',').mapNotNull {
            // A failed download is printed and dropped, so only the returned ids move through the
            // three states.
            runCatching { call("download", it) as Long }.onFailure(::println).getOrNull()
        }.toLongArray()
        move(STATUS_PENDING, 0, 100, *ids)
        move(STATUS_RUNNING, 40, 100, *ids)
        move(STATUS_SUCCESSFUL, 100, 100, *ids)
    }
}

class NativeFlutterDownloaderPluginTest : Host() {
    private fun download() = call("download", "https://example.org/a.zip") as Long

    @Test
    fun registersWithTheEngine() {
        download()
        assertEquals("notImplemented", call("cancel", ""))
        plugin.onDetachedFromEngine(binding)
        assertEquals(null, handler)
    }

    @Test
    fun reportsEveryStatusUntilCompletion() {
        val id = download()
        move(STATUS_PENDING, 0, 0, id)
        move(STATUS_RUNNING, 10, 0, id)
        move(STATUS_RUNNING, 50, 200, id)
        move(STATUS_PAUSED, 100, 200, id)
        // Despite 700 ticks, the assertion expects a single success report, so tracking stops once
        // the download completes.
        repeat(700) { move(STATUS_SUCCESSFUL, 200, 200, id) }
        val reports = calls.map { listOf(it["status"], it["progress"], it["reason"] ?: "${it["filePath"]}".takeLast(15)) }
        // Progress is the percentage of bytes done and is 0 when total is 0: 50 of 200 gives 25,
        // and 100 of 200 gives 50.
        assertEquals("[[1, 0, null], [2, 0, null], [2, 25, null], [3, 50, reason not implemented], [0, 100, /Download/a.zip]]", "$reports")
    }

    @Test
    fun failureAndTimeoutEndTracking() {
        val held = download()
        val failed = download()
        move(STATUS_RUNNING, 0, 0, held)
        // The failed download reports progress 0 despite 50 of 100 bytes, and the held one must
        // time out within these ticks.
        repeat(700) { move(STATUS_FAILED, 50, 100, failed) }
        val ends = calls.filter { it["status"] == 4 }.map { listOf(it["downloadId"], it["progress"], it["reason"]) }
        assertEquals("[[$failed, 0, reason not implemented], [$held, 0, Download timed out]]", "$ends")
        assertEquals(4, calls.last()["status"])
    }
}
