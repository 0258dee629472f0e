/*
 * Holds the three timeouts a VideoPlayer is built with; the values are fixed once constructed and
 * are read as given, with no range check.
 */
package app.core;

/**
 * The player's timeouts in milliseconds. An infoTimeoutMs of zero or less fetches video
 * information with no limit.
 */
public class PlayerOptions {
	
	public final long loadingTimeoutMs;
	
	public final long bufferingTimeoutMs;
	
	public final long infoTimeoutMs;
	
	public PlayerOptions(final long loadingTimeoutMs, final long bufferingTimeoutMs, final long infoTimeoutMs) {
		this.loadingTimeoutMs = loadingTimeoutMs;
		this.bufferingTimeoutMs = bufferingTimeoutMs;
		this.infoTimeoutMs = infoTimeoutMs;
	}
}
