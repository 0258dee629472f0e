/*
 * Plays one video to its end and interrupts a second through ExoPlayerVideoPlayerSource, with a
 * real single-thread executor. It then prints the listener calls, the host address and every
 * recorded event with its time and video id.
 */
package com.raltatia.sdk.data.video

import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.SimpleExoPlayer
import host.HostDevice
import host.HostDevice.CLIP
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.core.main.analytics.events.EventRecorder
import sdk.core.main.data.network.IpHostDetector
import sdk.core.main.data.time.DateTimeRepository
import sdk.core.main.data.video.VideoPlayerSourceListener
import sdk.core.main.data.video.VideoResource
import java.lang.reflect.Proxy
import java.util.concurrent.Executors

/**
 * Example, not a test: plays the clip to its end through ExoPlayerVideoPlayerSource, then starts a
 * second video and interrupts it, printing the listener calls and the recorded events.
 * Run: mvn -B test -Dtest=SourceExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class SourceExample {

    @Test
    fun run() {
        val recorder = EventRecorder()
        val executor = Executors.newSingleThreadExecutor()
        val source = ExoPlayerVideoPlayerSource(
            RuntimeEnvironment.getApplication(), DateTimeRepository(), recorder, Handler(Looper.getMainLooper()), IpHostDetector(), executor
        )
        // args is null for methods without parameters, hence the fallback to an empty string.
        source.listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VideoPlayerSourceListener::class.java)) { _, method, args ->
            println("listener ${method.name} ${args?.toList() ?: ""}")
        } as VideoPlayerSourceListener
        // The host's part: the clock is stepped while the source's private player runs.
        val player = ExoPlayerVideoPlayerSource::class.java.getDeclaredField("player").apply { isAccessible = true }

        source.loadVideo(VideoResource("first", "file://localhost$CLIP"))
        source.startPlayback()
        // Runs the player until VIDEO_FINISHED is recorded, with a limit of 5000.
        HostDevice.run(player.get(source) as SimpleExoPlayer, { recorder.events.any { it.name == "VIDEO_FINISHED" } }, 5000)
        // An empty task on the single thread finishes only after those queued before it, so
        // earlier submitted work is done before hostAddress is read.
        executor.submit {}.get()
        println("host address ${source.hostAddress}")

        source.loadVideo(VideoResource("second", "file://localhost$CLIP"))
        source.startPlayback()
        // The condition never holds, so the player just runs for the limit of 300 before the
        // interruption.
        HostDevice.run(player.get(source) as SimpleExoPlayer, { false }, 300)
        source.stopPlayback(true)
        // The executor's thread is not a daemon, so it is shut down once no more work will come.
        executor.shutdown()
        // Events of both videos appear here, told apart by their videoId.
        recorder.events.forEach { println("event ${it.name} at ${it.time} for ${it.videoId}") }
    }
}
