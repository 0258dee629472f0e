/*
 * Holds what every player source shares: the listener, the loaded video's id, and one handler for
 * both the periodic tick and any timeouts. Subclasses implement starting and stopping. Because the
 * tick and the timeouts share that handler, clearing its queue ends both at once, while
 * finishVideo ends the tick alone and then tells the listener.
 */
package sdk.core.main.data.video

import android.os.Handler
import sdk.core.main.analytics.events.EventRecorder
import sdk.core.main.data.network.IpHostDetector
import sdk.core.main.data.time.DateTimeRepository
import java.net.InetAddress
import java.util.concurrent.Executor

/**
 * Playback of one video at a time through a player of type T. Events are recorded with the current
 * time and the video id; the periodic timer and the timeouts run on timerHandler.
 */
abstract class BaseVideoPlayerSource<T>(
    private val dateTimeRepository: DateTimeRepository,
    private val eventRecorder: EventRecorder,
    private val timerHandler: Handler,
    val ipHostDetector: IpHostDetector,
    protected val executor: Executor
) {

    var listener: VideoPlayerSourceListener? = null
    protected var videoResource: VideoResource? = null
    protected var videoId: String? = null
    protected var playerReadyTimestamp = 0L
    protected var firstFrameTime = 0L

    /** The IP address of the video url's host, kept by VideoUrlTask. */
    @Volatile
    var hostAddress: InetAddress? = null

    /** Records one TIMER_TICK a second until the video finishes. */
    protected val timerRunnable: Runnable = object : Runnable {
        override fun run() {
            recordEvent("TIMER_TICK")
            // Re-posts itself, so it keeps ticking every 1000 ms until its callback is removed
            // from timerHandler.
            timerHandler.postDelayed(this, 1000L)
        }
    }

    abstract fun startPlayback()

    abstract fun stopPlayback(interruption: Boolean)

    protected fun recordEvent(name: String) {
        // videoId is read when each event is recorded, so events before any video is loaded carry
        // null.
        eventRecorder.record(name, dateTimeRepository.now(), videoId)
    }

    protected fun cancelTimeouts() {
        // A null token removes every callback and message posted through this handler, the tick
        // included.
        timerHandler.removeCallbacksAndMessages(null)
    }

    protected fun finishVideo() {
        recordEvent("VIDEO_FINISHED")
        // Removes only the tick; other posts on timerHandler stay queued.
        timerHandler.removeCallbacks(timerRunnable)
        listener?.onVideoFinished()
    }
}
