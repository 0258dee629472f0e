/*
 * A url with no host sets hostAddress to null; a failed lookup throws from run and leaves the old
 * value in place.
 */
package sdk.core.main.data.video

import android.net.Uri

/** Finds the IP address of the url's host and keeps it on the source. */
class VideoUrlTask(private val source: BaseVideoPlayerSource<*>, private val url: String) : Runnable {
    override fun run() {
        source.hostAddress = Uri.parse(url).host?.let { source.ipHostDetector.getIpAddress(it) }
    }
}
