package app.player;

import android.text.TextUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Fills result from the player's current fields and always hands it to listener, whether or not a
 * fetch ran.
 */
public class VideoInfoTask implements Runnable {
	public final VideoPlayer player;
	
	public final VideoPlayer.VideoInfoListener listener;
	
	public final VideoInfo result;
	
	public VideoInfoTask(final VideoPlayer player, final VideoInfo result, final VideoPlayer.VideoInfoListener listener) {
		this.player = player;
		this.result = result;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		final String url = player.url;
		// With an empty url or no connection nothing is fetched, and result carries whatever the
		// player already holds.
		if (!TextUtils.isEmpty(url) && player.networkMonitor.isConnected()) {
			// Any earlier info request is cancelled before a new fetch starts.
			if (player.infoRequest != null)
				player.infoRequest.cancel();
			
			player.reportEvent("GETTING_INFORMATION", null);
			
			// A positive infoTimeoutMs runs the fetch on a worker thread with a time limit. Zero
			// or less runs resolveInfo and loadSource on this thread with no limit.
			if (player.infoTimeoutMs > 0) {
				final ExecutorService executor = Executors.newSingleThreadExecutor();
				final Future<?> future = executor.submit(player.new InfoFetch(url));
				try {
					future.get(player.infoTimeoutMs, TimeUnit.MILLISECONDS);
				}
				catch (final TimeoutException e) {
					// Cancelling with true interrupts the worker. shutdownNow in finally also
					// interrupts it and stops the executor thread on every path.
					future.cancel(true);
					player.reportEvent("TIMEOUT_GETTING_VIDEO_INFORMATION", null);
				}
				catch (final ExecutionException | InterruptedException e) {
					if (e instanceof InterruptedException)
						Thread.currentThread().interrupt();
					player.reportEvent("ERROR_GETTING_VIDEO_INFORMATION", null);
				}
				finally {
					executor.shutdownNow();
				}
			}
			else {
				player.resolveInfo(player.url);
				player.loadSource(player.url);
			}
		}
		
		// These copies run after the fetch returns or times out, so after a timeout they hold
		// whatever the player had set by then.
		result.title = player.title;
		result.thumbnail = player.thumbnail;
		result.streamUrl = player.streamUrl;
		result.author = player.author;
		result.quality = player.quality;
		result.format = player.format;
		result.id = player.id;
		
		player.deliverInfo(listener, result);
	}
}
