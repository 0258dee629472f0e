package app.player;

import app.core.PlayerOptions;
import app.timing.ElapsedTimer;

/**
 * Duration is read from the player at each call, so it follows the player's current value.
 */
public class DurationTimer extends ElapsedTimer {
	
	public final VideoPlayer player;
	
	public DurationTimer(final VideoPlayer player, final PlayerOptions options) {
		super(options);
		this.player = player;
	}
	
	@Override
	public long getDuration() {
		return player.getDuration();
	}
}
