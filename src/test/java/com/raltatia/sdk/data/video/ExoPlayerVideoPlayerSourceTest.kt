/*
 * Tests ExoPlayerVideoPlayerSource through its listener and the recorded events: starting needs a
 * loaded video, player states reach the listener, the end finishes the video, errors pass through,
 * the first frame starts the one-second tick and clears pending posts, and both ways of stopping
 * behave as expected. The player is private, so the test reaches it by reflection.
 */
package com.raltatia.sdk.data.video

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import host.HostDevice
import host.HostDevice.CLIP
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.core.main.analytics.events.EventRecorder
import sdk.core.main.data.network.IpHostDetector
import sdk.core.main.data.time.DateTimeRepository
import sdk.core.main.data.video.VideoPlayerSourceListener
import sdk.core.main.data.video.VideoResource
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class ExoPlayerVideoPlayerSourceTest {

    private val calls = mutableListOf<String>()
    private val errors = mutableListOf<Any?>()
    private val recorder = EventRecorder()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The executor runs each task on the calling thread, so submitted work is done when the call
     * returns.
     */
    private val source = ExoPlayerVideoPlayerSource(
        RuntimeEnvironment.getApplication(), DateTimeRepository(), recorder, handler, IpHostDetector(), Executor { it.run() }
    ).apply {
        // A proxy listener logs each method name and keeps onVideoError's argument; returning null
        // suits the listener's methods, which return nothing.
        listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VideoPlayerSourceListener::class.java)) { _, method, args ->
            calls.add(method.name)
            if (method.name == "onVideoError") errors.add(args[0])
            null
        } as VideoPlayerSourceListener
    }

    private fun events() = recorder.events.map { it.name }

    /** The calls other than player states, which come at each change of state or of playWhenReady. */
    private fun videoCalls() = calls.filter { !it.startsWith("onPlayer") }

    /**
     * Reads a private field of the source by reflection; the cast is unchecked.
     */
    private fun <T> field(name: String) =
        ExoPlayerVideoPlayerSource::class.java.getDeclaredField(name).apply { isAccessible = true }.get(source) as T

    /**
     * The default url's host is localhost, so the host lookup gives a loopback address.
     */
    private fun start(url: String = "file://localhost$CLIP") {
        source.loadVideo(VideoResource("v1", url))
        source.startPlayback()
    }

    private fun idleFor(ms: Int) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms.toLong()))

    /**
     * Runs the source's player until done holds, with a limit of 5000.
     */
    private fun runUntil(done: () -> Boolean) = assertTrue(HostDevice.run(field<SimpleExoPlayer>("player"), done, 5000))

    @After
    fun resetHost() {
        field<SimpleExoPlayer?>("player")?.release()
        HostDevice.reset()
    }

    @Test
    fun startsTheLoadedVideo() {
        // Starting before any video is loaded throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { source.startPlayback() }
        start()
        // PLAYER_READY is recorded as soon as playback starts, stamped with v1.
        assertEquals(listOf("PLAYER_READY"), events())
        assertEquals("v1", recorder.events[0].videoId)
        assertEquals(listOf("onVideoStarted"), videoCalls())
        assertTrue(source.hostAddress!!.isLoopbackAddress)
    }

    @Test
    fun playerStatesReachTheListenerAndTheEndFinishes() {
        start()
        runUntil { "onVideoFinished" in calls }
        // distinct keeps the order of first appearance, so repeated player states collapse.
        assertEquals(listOf("onPlayerBuffering", "onVideoStarted", "onPlayerReady", "onVideoFinished"), calls.distinct())
        assertEquals(listOf("PLAYER_READY", "VIDEO_FINISHED"), events())
        calls.clear()
        // 9 is no player state, so the listener hears nothing.
        field<Player.EventListener>("playerEventListener").onPlayerStateChanged(true, 9)
        assertEquals(listOf<String>(), calls)
        // Stopping moves the player to idle, which the listener hears at once.
        field<SimpleExoPlayer>("player").stop()
        assertEquals(listOf("onPlayerIdle"), calls)
    }

    @Test
    fun playerErrorReachesTheListener() {
        // A file that is not media makes the player fail.
        start("file://localhost" + HostDevice::class.java.getResource("/robolectric.properties")!!.path)
        runUntil { "onVideoError" in calls }
        assertTrue(errors[0] is ExoPlaybackException)
    }

    @Test
    fun firstFrameStartsTheTimerUntilTheVideoFinishes() {
        // Set up before startPlayback so that the run reaches FIRST_FRAME.
        HostDevice.addVideoDecoder()
        source.loadVideo(VideoResource("v1", "file://localhost$CLIP"))
        field<SimpleExoPlayer>("player").setVideoSurface(Surface(SurfaceTexture(0)))
        // A pending post on the source's handler, as a timeout would be.
        handler.postDelayed({ calls.add("startupTimeout") }, 3000)
        source.startPlayback()
        runUntil { "FIRST_FRAME" in events() }
        // Pausing keeps the clip from ending while the ticks are counted.
        field<SimpleExoPlayer>("player").playWhenReady = false
        assertEquals(listOf("PLAYER_READY", "VIDEO_STARTED", "FIRST_FRAME"), events())
        // Ticks come one second after the first frame, then each second.
        for ((ms, ticks) in listOf(950 to 0, 4000 to 4, 100 to 5)) {
            idleFor(ms)
            assertEquals(ticks, events().count { it == "TIMER_TICK" })
        }
        // The first frame cleared the handler, so the post due at 3000 never ran.
        assertTrue("startupTimeout" !in calls)
        // Stopping without interruption finishes the video and ends the tick.
        source.stopPlayback(false)
        idleFor(3000)
        assertEquals("VIDEO_FINISHED", events().last())
    }

    @Test
    fun stopWithInterruptionReleasesThePlayer() {
        start()
        handler.postDelayed({ calls.add("startupTimeout") }, 1000)
        // Interruption records INTENTIONAL_INTERRUPT in place of VIDEO_FINISHED and calls
        // onVideoInterrupted.
        source.stopPlayback(true)
        // Two seconds later no tick or other event has been added.
        idleFor(2000)
        assertEquals(listOf("PLAYER_READY", "INTENTIONAL_INTERRUPT"), events())
        assertEquals(listOf("onVideoStarted", "onVideoInterrupted"), videoCalls())
        // Starting again throws, as it did before any video was loaded.
        assertThrows(IllegalStateException::class.java) { source.startPlayback() }
    }

    @Test
    fun stopWithoutInterruptionFinishesTheVideo() {
        start()
        // Stopping without interruption records VIDEO_FINISHED at once.
        source.stopPlayback(false)
        assertEquals(listOf("PLAYER_READY", "VIDEO_FINISHED"), events())
        assertEquals(listOf("onVideoStarted", "onVideoFinished"), videoCalls())
        // Starting again throws until another video is loaded.
        assertThrows(IllegalStateException::class.java) { source.startPlayback() }
    }
}
