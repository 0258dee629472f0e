/*
 * Plays a progressive video URL through ExoPlayer, muted, and reports playback progress to the
 * listener and event recorder inherited from the base class. loadVideo must be called first: it
 * builds the media source and the player and attaches both event listeners. startPlayback then
 * prepares the player, hands the URL to a VideoUrlTask on the executor, records PLAYER_READY and
 * starts playing. Player callbacks forward idle, buffering, ready and error states, and finish the
 * video on ENDED. stopPlayback releases the player and clears both fields, so another loadVideo is
 * needed before the next startPlayback.
 */
package com.raltatia.sdk.data.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.SystemClock
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import sdk.core.main.analytics.events.EventRecorder
import sdk.core.main.data.network.IpHostDetector
import sdk.core.main.data.time.DateTimeRepository
import sdk.core.main.data.video.BaseVideoPlayerSource
import sdk.core.main.data.video.PlayerState
import sdk.core.main.data.video.VideoResource
import sdk.core.main.data.video.VideoUrlTask
import java.util.concurrent.Executor

internal class ExoPlayerVideoPlayerSource(
    private val context: Context,
    dateTimeRepository: DateTimeRepository,
    eventRecorder: EventRecorder,
    private val timerHandler: Handler,
    ipHostDetector: IpHostDetector,
    executor: Executor
) : BaseVideoPlayerSource<SimpleExoPlayer>(
    dateTimeRepository,
    eventRecorder,
    timerHandler,
    ipHostDetector,
    executor
) {

    /**
     * Both fields are null until loadVideo runs and are set back to null by stopPlayback;
     * startPlayback throws IllegalStateException from checkNotNull while either is null.
     */
    private var player: SimpleExoPlayer? = null
    private var mediaSource: MediaSource? = null

    /**
     * With interruption true it records INTENTIONAL_INTERRUPT, notifies the listener and cancels
     * timeouts; otherwise it calls finishVideo. Only the player calls are null-guarded, so a
     * second call still records the event or calls finishVideo.
     */
    override fun stopPlayback(interruption: Boolean) {

        player?.stop(false)

        if (interruption) {
            recordEvent("INTENTIONAL_INTERRUPT")
            listener?.onVideoInterrupted()
            cancelTimeouts()
        } else {
            finishVideo()
        }

        player?.release()
        player?.removeListener(playerEventListener)
        player?.removeVideoListener(playerVideoEventListener)
        player = null
        mediaSource = null
    }

    override fun startPlayback() {
        val mediaSource = checkNotNull(mediaSource) { "Video player media source must be initialised before playing" }
        val player = checkNotNull(player) { "Video player must be initialised before playing" }

        // The two true flags reset both position and player state, so each prepare starts the
        // media from the beginning.
        player.prepare(mediaSource, true, true)
        // The elvis branch runs only when the resource or its URL is null; the error is reported
        // but the steps below still run.
        videoResource?.url?.let { url ->
            executor.execute(VideoUrlTask(this, url))
        } ?: listener?.onVideoError(IllegalStateException("Video resource is null"))

        // This and firstFrameTime both come from the monotonic elapsedRealtime clock, so they can
        // be compared directly even if wall-clock time changes.
        playerReadyTimestamp = SystemClock.elapsedRealtime()
        recordEvent("PLAYER_READY")
        player.playWhenReady = true
        listener?.onVideoStarted()
    }

    /**
     * Stores the resource for startPlayback, then builds a fresh media source and player; nothing
     * is prepared or played yet.
     */
    fun loadVideo(videoResource: VideoResource) {
        videoId = videoResource.id
        this.videoResource = videoResource

        val uri = Uri.parse(videoResource.url)
        val userAgent = Util.getUserAgent(context, "sample-sdk")

        val extractorsFactory = DefaultExtractorsFactory()
        val bandwidthMeter = DefaultBandwidthMeter()
        val dataSourceFactory = DefaultDataSourceFactory(context, userAgent, bandwidthMeter)

        val extractorMediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
        mediaSource = extractorMediaSourceFactory.createMediaSource(uri)

        val loadControlBuilder = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
        val simpleExoPlayerBuilder = SimpleExoPlayer.Builder(context)
            .setLoadControl(loadControlBuilder.createDefaultLoadControl())
        // When the timer handler has a looper, the player's callbacks run on that same thread as
        // the timer runnable posted on first frame.
        timerHandler.looper?.let { looper ->
            simpleExoPlayerBuilder.setLooper(looper)
        }

        player = simpleExoPlayerBuilder.build().apply {
            // The player starts muted and paused; startPlayback sets playWhenReady to true after
            // prepare.
            this.playWhenReady = false
            this.volume = 0f
            this.addListener(playerEventListener)
            this.addVideoListener(playerVideoEventListener)
        }
    }

    private val playerEventListener = object : Player.EventListener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // Raw ExoPlayer state ints are mapped through intToState; UNKNOWN falls to the empty
            // branch and is ignored.
            when (playbackState.intToState()) {
                PlayerState.IDLE -> listener?.onPlayerIdle()
                PlayerState.BUFFERING -> listener?.onPlayerBuffering()
                PlayerState.READY -> listener?.onPlayerReady()
                PlayerState.ENDED -> finishVideo()
                else -> {}
            }
        }

        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {}

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}

        override fun onIsLoadingChanged(isLoading: Boolean) {}

        override fun onPlaybackStateChanged(playbackState: Int) {}

        // The error is only forwarded to the listener; the player is neither stopped nor released
        // here.
        override fun onPlayerError(error: ExoPlaybackException) {
            listener?.onVideoError(error)
        }

        override fun onPositionDiscontinuity(reason: Int) {}

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

        override fun onSeekProcessed() {}
    }

    private val playerVideoEventListener = object : VideoListener {
        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {}

        override fun onSurfaceSizeChanged(width: Int, height: Int) {}

        // The first rendered frame counts as the real start: timeouts are cancelled, the frame
        // time is stored, and timerRunnable is posted to run after 1000 ms.
        override fun onRenderedFirstFrame() {
            recordEvent("VIDEO_STARTED")
            recordEvent("FIRST_FRAME")
            cancelTimeouts()
            firstFrameTime = SystemClock.elapsedRealtime()
            timerHandler.postDelayed(timerRunnable, 1000L)
        }
    }
}


/**
 * Maps the four ExoPlayer state constants onto PlayerState; any other int becomes UNKNOWN.
 */
private fun Int.intToState(): PlayerState {
    return when (this) {
        Player.STATE_IDLE -> PlayerState.IDLE
        Player.STATE_BUFFERING -> PlayerState.BUFFERING
        Player.STATE_READY -> PlayerState.READY
        Player.STATE_ENDED -> PlayerState.ENDED
        else -> PlayerState.UNKNOWN
    }
}
