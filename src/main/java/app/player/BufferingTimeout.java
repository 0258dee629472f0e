package app.player;

import android.os.CountDownTimer;

public class BufferingTimeout implements Runnable {
	
	public final VideoPlayer player;
	
	public BufferingTimeout(final VideoPlayer player) {
		this.player = player;
	}
	
	@Override
	public void run() {
		// Starts from bufferingRemainingMs, which each one-second tick lowers, so a rerun resumes
		// with the time that was left rather than the full timeout.
		player.bufferingTimer = new CountDownTimer(player.bufferingRemainingMs, 1000) {
			public void onTick(final long millisUntilFinished) {
				player.bufferingRemainingMs = millisUntilFinished;
			}
			
			public void onFinish() {
				player.reportEvent("TIMEOUT_BUFFERING", null);
				// state is set to 2 before stopPlayback, and notifyState sends the same value
				// last.
				player.state = 2;
				player.stopPlayback();
				player.notifyState(2);
			}
		};
		player.bufferingTimer.start();
	}
}
