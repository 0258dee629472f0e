/*
 * Player states named for this source, with UNKNOWN as a separate value.
 */
package sdk.core.main.data.video

enum class PlayerState { IDLE, BUFFERING, READY, ENDED, UNKNOWN }
