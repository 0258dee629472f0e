/*
 * Base for a duration a subclass computes, which gets the player options.
 */
package app.timing;

import app.core.PlayerOptions;

public abstract class ElapsedTimer {
	
	public final PlayerOptions options;
	
	public ElapsedTimer(final PlayerOptions options) {
		this.options = options;
	}
	
	public abstract long getDuration();
}
