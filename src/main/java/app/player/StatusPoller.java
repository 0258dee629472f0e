package app.player;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.TimeUnit;

public class StatusPoller implements Runnable {
	public final PlaybackController controller;
	
	public StatusPoller(final PlaybackController controller) {
		this.controller = controller;
	}
	
	@Override
	public void run() {
		controller.pollTask = new PollTask() { };
		// Loops until controller.polling turns false, sending message 4 on each pass. The flag is
		// checked only between passes, so stopping can lag by one pass.
		while (controller.polling) {
			controller.sendMessage(4, null);
			Uninterruptibles.sleepUninterruptibly(1000L, TimeUnit.MILLISECONDS);
		}
	}
	
}
