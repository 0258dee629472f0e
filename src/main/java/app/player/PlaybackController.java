/*
 * Runs a polling loop on its own thread and turns each poll into a handler message; the volatile
 * flag is the only link between the caller and that thread.
 */
package app.player;

import android.os.Handler;

/**
 * Polls the playback status: while polling, StatusPoller sends message 4 to the handler about once
 * a second from its own thread.
 */
public class PlaybackController {
	public final Handler handler;
	
	public volatile boolean polling;
	
	public PollTask pollTask;
	
	public PlaybackController(final Handler handler) {
		this.handler = handler;
	}
	
	public void sendMessage(final int what, final Object obj) {
		handler.obtainMessage(what, obj).sendToTarget();
	}
	
	public void startPolling() {
		polling = true;
		new Thread(new StatusPoller(this)).start();
	}
	
	/**
	 * Only clears the flag; the poller thread is not joined and stops by itself once it sees the
	 * change.
	 */
	public void stopPolling() {
		polling = false;
	}
}
