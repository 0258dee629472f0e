/*
 * Callbacks for the video's start, end, interruption and error, and for each player state.
 */
package sdk.core.main.data.video

interface VideoPlayerSourceListener {
    fun onVideoStarted()
    fun onVideoFinished()
    fun onVideoInterrupted()
    fun onVideoError(error: Exception)
    fun onPlayerIdle()
    fun onPlayerBuffering()
    fun onPlayerReady()
}
