package downloader

import io.flutter.embedding.engine.plugins.FlutterPlugin
import kotlin.jvm.internal.Ref

/**
 * Every notifier calls the same "notifyProgress" method; the listener tells them apart only by
 * "status" and the optional "reason" and "filePath" keys.
 */
class NativeFlutterDownloaderPlugin : FlutterPlugin {


    /**
     * trackProgress is a suspend call, so this must be invoked from a coroutine.
     */
    private inner class OnMethodCallDelayedSecond(private val downloadId: Long) {
        suspend operator fun invoke() {
            trackProgress(downloadId)
        }
    }

    private inner class OnMethodCallDelayed(private val downloadId: Long) {
        suspend operator fun invoke() {
            trackProgress(downloadId)
        }
    }

    /**
     * Progress is read from the shared Ref.IntRef at invoke time, so the value sent is the latest
     * one written, not the one held at construction.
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
        operator fun invoke() {
            channel.invokeMethod(
                "notifyProgress", mapOf(
                    "downloadId" to downloadId, "progress" to progress.element,
                    "status" to 0, "filePath" to filePath
                )
            )
            // The completion message goes out before startTimer runs, so the listener hears of
            // completion first.
            startTimer(activity, downloadId)
        }
    }

    /**
     * Progress is always sent as 0 on failure, however far the download got.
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

    /**
     * Sends exactly the same payload as NotifyPausedReason.
     */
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

    private inner class NotifyRunningZero(private val downloadId: Long?) {
        operator fun invoke() {
            // Progress and status are sent as Long here but as Int elsewhere, so the listener must
            // accept both.
            channel.invokeMethod(
                "notifyProgress", mapOf(
                    "downloadId" to downloadId, "progress" to 0.toLong(),
                    "status" to 2.toLong()
                )
            )
        }
    }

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
     * The reason text is fixed, and a null id is passed on as null.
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
