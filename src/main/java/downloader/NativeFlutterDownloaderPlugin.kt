/*
 * Exposes a "download" method on a Flutter method channel. It enqueues the URL into the platform
 * DownloadManager under the public Downloads directory and returns the download id. A main-scope
 * coroutine then polls that download about once per second and reports each state back over the
 * same channel as "notifyProgress" calls. Each call carries downloadId, a percentage and a numeric
 * status, and some also carry a reason or file path. A main-looper callback posted ten minutes
 * after enqueueing removes the download if it is still unfinished and reports a timeout failure.
 */
package downloader

import android.app.*
import android.app.DownloadManager.*
import android.content.Context
import android.net.Uri
import android.os.*
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.*
import kotlinx.coroutines.*
import kotlin.jvm.internal.Ref

class NativeFlutterDownloaderPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    /**
     * Holds the application context from the binding; the lateinit fields must be set by
     * onAttachedToEngine before any call or poll touches them.
     */
    private lateinit var activity: Context
    /**
     * Looked up from the context on every access rather than cached.
     */
    private val manager get() = activity.getSystemService(DownloadManager::class.java)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        activity = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "native_flutter_downloader")
        channel.setMethodCallHandler(this)
    }

    /**
     * Only detaches the handler; the channel object stays referenced, so pending polls and timers
     * still send through it.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) = channel.setMethodCallHandler(null)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any method name other than "download" is answered as not implemented.
        if (call.method != "download") return result.notImplemented()
        // Both url and fileName come from the call arguments; the file lands in the public
        // Downloads directory.
        val request = Request(Uri.parse(call.argument("url"))).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, call.argument("fileName"))
        val downloadId = manager.enqueue(request)
        // The id is returned before tracking starts, so Dart can match later notifyProgress events
        // by downloadId.
        result.success(downloadId)
        startTimer(activity, downloadId)
        // Each download gets its own coroutine on the main dispatcher; delay suspends it without
        // blocking the looper.
        MainScope().launch { OnMethodCallDelayed(downloadId)() }
    }

    private suspend fun trackProgress(downloadId: Long) {
        // Keeps the last percentage across loop passes, so a pass with unknown total size resends
        // the previous value.
        val progress = Ref.IntRef()
        while (true) {
            // The first status report arrives about one second after enqueueing.
            delay(1000)
            manager.query(Query().setFilterById(downloadId)).use {
                // If the row no longer exists, for example after the timer removed it, polling
                // stops with no further event.
                if (!it.moveToFirst()) return
                fun column(name: String) = it.getColumnIndex(name)
                val total = it.getLong(column(COLUMN_TOTAL_SIZE_BYTES))
                // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives
                // 51200 / 2048 = 25.
                if (total > 0) progress.element = (it.getLong(column(COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100 / total).toInt()
                val reason = it.getString(column(COLUMN_REASON))
                // Sent statuses are pending 1, running 2, paused 3, failed 4 and successful 0; the
                // failed and successful branches return, ending the loop.
                when (it.getInt(column(COLUMN_STATUS))) {
                    STATUS_PENDING -> NotifyEnqueuedProgress(downloadId, progress)()
                    // While total size is unknown, running is reported with progress 0.
                    STATUS_RUNNING -> if (total > 0) NotifyRunningProgress(downloadId, progress)() else NotifyRunningZero(downloadId)()
                    STATUS_PAUSED -> NotifyPausedReason(downloadId, progress, reason)()
                    STATUS_FAILED -> return NotifyFailedReason(downloadId, reason)()
                    // The local URI is turned into a plain path for Dart.
                    STATUS_SUCCESSFUL -> return NotifyCompleteProgress(downloadId, progress, Uri.parse(it.getString(column(COLUMN_LOCAL_URI))).path!!)()
                }
            }
        }
    }

    private fun startTimer(activity: Context, downloadId: Long?) {
        // Runs once on the main looper after 600,000 ms, which is ten minutes.
        Handler(activity.mainLooper).postDelayed({
            manager.query(Query().setFilterById(downloadId!!)).use {
                // DownloadManager statuses below STATUS_SUCCESSFUL are pending, running and
                // paused; finished or failed downloads are left alone.
                if (it.moveToFirst() && it.getInt(it.getColumnIndex(COLUMN_STATUS)) < STATUS_SUCCESSFUL) {
                    manager.remove(downloadId)
                    TimerTimeoutNotify(downloadId)()
                }
            }
        }, 600_000)
    }

    private inner class OnMethodCallDelayedSecond(private val downloadId: Long) {
        suspend operator fun invoke() {
            trackProgress(downloadId)
        }
    }

    /**
     * Wraps trackProgress so it can be called as a suspend operator from launch.
     */
    private inner class OnMethodCallDelayed(private val downloadId: Long) {
        suspend operator fun invoke() {
            trackProgress(downloadId)
        }
    }

    /**
     * Each Notify class sends one notifyProgress call; this one sends status 2 with the current
     * percentage.
     */
    private inner class NotifyRunningProgress(private val downloadId: Long?, private val progress: Ref.IntRef) {
        operator fun invoke() {
            channel.invokeMethod(
                "notifyProgress", mapOf(
                    "downloadId" to downloadId, "progress" to progress.element,
                    "status" to 2
                )
            )
        }
    }

    private inner class NotifyCompleteProgress(
        private val downloadId: Long?,
        private val progress: Ref.IntRef,
        private val filePath: String
    ) {
        /**
         * Sends status 0 with the final percentage and the downloaded file path.
         */
        operator fun invoke() {
            channel.invokeMethod(
                "notifyProgress", mapOf(
                    "downloadId" to downloadId, "progress" to progress.element,
                    "status" to 0, "filePath" to filePath
                )
            )
            startTimer(activity, downloadId)
        }
    }

    /**
     * Reports status 4 with progress fixed at 0 and the DownloadManager reason string.
     */
    private inner class NotifyFailedReason(private val downloadId: Long?, private val reason: String) {
        operator fun invoke() {
            channel.invokeMethod(
                "notifyProgress", mapOf(
                    "downloadId" to downloadId, "progress" to 0,
                    "status" to 4, "reason" to reason
                )
            )
        }
    }

    /**
     * Reports status 3, keeping the last known percentage alongside the reason.
     */
    private inner class NotifyPausedReason(
        private val downloadId: Long?,
        private val progress: Ref.IntRef,
        private val reason: String
    ) {
        operator fun invoke() {
            channel.invokeMethod(
                "notifyProgress", mapOf(
                    "downloadId" to downloadId, "progress" to progress.element,
                    "status" to 3, "reason" to reason
                )
            )
        }
    }

    private inner class NotifyPausedReasonDup(
        private val downloadId: Long?,
        private val progress: Ref.IntRef,
        private val reason: String
    ) {
        operator fun invoke() {
            channel.invokeMethod(
                "notifyProgress", mapOf(
                    "downloadId" to downloadId, "progress" to progress.element,
                    "status" to 3, "reason" to reason
                )
            )
        }
    }

    /**
     * Unlike the other senders, progress and status are sent as Long values here.
     */
    private inner class NotifyRunningZero(private val downloadId: Long?) {
        operator fun invoke() {
            channel.invokeMethod(
                "notifyProgress", mapOf(
                    "downloadId" to downloadId, "progress" to 0L,
                    "status" to 2L
                )
            )
        }
    }

    /**
     * Reports status 1 while the download is still queued.
     */
    private inner class NotifyEnqueuedProgress(private val downloadId: Long?, private val progress: Ref.IntRef) {
        operator fun invoke() {
            channel.invokeMethod(
                "notifyProgress", mapOf(
                    "downloadId" to downloadId, "progress" to progress.element,
                    "status" to 1
                )
            )
        }
    }

    private inner class NotifyFailedFromString(private val downloadId: Long?, private val reason: String) {
        operator fun invoke() {
            channel.invokeMethod(
                "notifyProgress", mapOf(
                    "downloadId" to downloadId, "progress" to 0,
                    "status" to 4, "reason" to reason
                )
            )
        }
    }

    /**
     * Sent after the timer has removed the download, with status 4 and a fixed reason text.
     */
    private inner class TimerTimeoutNotify(private val downloadId: Long?) {
        operator fun invoke() {
            channel.invokeMethod(
                "notifyProgress", mapOf(
                    "downloadId" to downloadId, "progress" to 0,
                    "status" to 4, "reason" to "Download timed out"
                )
            )
        }
    }
}
