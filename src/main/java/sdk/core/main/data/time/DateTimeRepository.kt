/*
 * Gives the current wall-clock time as milliseconds since the epoch.
 */
package sdk.core.main.data.time

class DateTimeRepository {
    fun now(): Long = System.currentTimeMillis()
}
