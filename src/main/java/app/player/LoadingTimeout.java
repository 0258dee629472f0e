package app.player;

import android.os.CountDownTimer;

public class LoadingTimeout implements Runnable {
	
	public final VideoPlayer player;
	
	public LoadingTimeout(final VideoPlayer player) {
		this.player = player;
	}
	
	@Override
	public void run() {
		// Starts from loadingRemainingMs, which each one-second tick lowers, so a rerun resumes
		// instead of restarting. For example, 10000 ms stopped 3.5 s in resumes at about 7000, for
		// about 10.5 s in all.
		player.loadingTimer = new CountDownTimer(player.loadingRemainingMs, 1000) {
			public void onTick(final long millisUntilFinished) {
				player.loadingRemainingMs = millisUntilFinished;
			}
			
			public void onFinish() {
				player.reportEvent("TIMEOUT_LOADING_PLAYER", null);
				// state is set to 1 before stopPlayback, and notifyState sends the same value
				// last.
				player.state = 1;
				player.stopPlayback();
				player.notifyState(1);
			}
		};
		player.loadingTimer.start();
	}
}
