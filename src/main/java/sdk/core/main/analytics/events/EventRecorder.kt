/*
 * Collects events in memory in the order recorded; events is the live list, so callers see later
 * additions too.
 */
package sdk.core.main.analytics.events

/** Keeps the recorded events in order; the caller reads them from events. */
class EventRecorder {
    data class Event(val name: String, val time: Long, val videoId: String?)

    val events = mutableListOf<Event>()

    fun record(name: String, time: Long, videoId: String?) {
        events.add(Event(name, time, videoId))
    }
}
