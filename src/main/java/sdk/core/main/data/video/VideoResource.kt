/*
 * One video to load: the id stamped on its events, and its url.
 */
package sdk.core.main.data.video

data class VideoResource(val id: String, val url: String)
