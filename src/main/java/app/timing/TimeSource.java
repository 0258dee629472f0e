/*
 * Same shape as ElapsedTimer: subclasses supply getDuration and may read the options.
 */
package app.timing;

import app.core.PlayerOptions;

public abstract class TimeSource {
	
	public final PlayerOptions options;
	
	public TimeSource(final PlayerOptions options) {
		this.options = options;
	}
	
	public abstract long getDuration();
}
