package app.player;

import com.google.android.material.R$style;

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
			R$style.e0(1000L);
		}
	}
	
}
