/*
 * Builds an ExoPlayer that sends state changes to this object and analytics to PlayerEventLogger,
 * then plays a url in two steps: a background thread fetches the video's information into the info
 * fields, and loadSource hands the url to the player on its application looper. Loading and
 * buffering each run a countdown whose time left stays in loadingRemainingMs and
 * bufferingRemainingMs, so a cancelled timeout later resumes with what was left instead of
 * starting over. Reports and state codes go to the Listener; the fetched information goes to a
 * VideoInfoListener on the main thread.
 */
package app.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime;

import app.core.PlayerOptions;
import app.core.Report;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Plays a url with ExoPlayer, reports its analytics events and timeouts to the listener and
 * fetches the video's information.
 */
public class VideoPlayer implements Player.EventListener {
	
	public interface Listener {
		void onReport(Report report);
		
		void onState(int state);
	}
	
	public interface VideoInfoListener {
		void onVideoInfo(VideoInfo info);
	}
	
	public final Listener listener;
	
	public final SimpleExoPlayer exoPlayer;
	
	public final NetworkMonitor networkMonitor;
	
	public CountDownTimer loadingTimer;
	
	public CountDownTimer bufferingTimer;
	
	public long loadingRemainingMs;
	
	public long bufferingRemainingMs;
	
	public long infoTimeoutMs;
	
	public int state;
	
	public String url;
	
	/**
	 * The signal of the latest resolveInfo call; cancelling it makes that call drop what it read.
	 */
	public CancellationSignal infoRequest;
	
	public String title;
	public Bitmap thumbnail;
	public String streamUrl;
	public String author;
	public int quality;
	public String format;
	public String id;
	
	public int videoWidth;
	
	public int videoHeight;
	
	/**
	 * False from each loadSource until the first READY, so buffering during the first load stays
	 * under the loading timeout and starts no buffering one.
	 */
	private boolean ready;
	
	public VideoPlayer(final Context context, final PlayerOptions options, final Listener listener) {
		this.listener = listener;
		exoPlayer = new SimpleExoPlayer.Builder(context).build();
		exoPlayer.addAnalyticsListener(new PlayerEventLogger(this));
		exoPlayer.addListener(this);
		networkMonitor = new NetworkMonitor(context);
		// The configured timeouts seed the time-left counters that each timeout run counts down
		// and later resumes from.
		loadingRemainingMs = options.loadingTimeoutMs;
		bufferingRemainingMs = options.bufferingTimeoutMs;
		infoTimeoutMs = options.infoTimeoutMs;
	}
	
	/**
	 * Starts the video at url: VideoInfoTask fetches its information, hands it to infoListener and
	 * loads it into the player.
	 */
	public void play(final String url, final VideoInfoListener infoListener) {
		this.url = url;
		// Each call gets a fresh VideoInfo and a new thread, so play returns at once.
		new Thread(new VideoInfoTask(this, new VideoInfo(), infoListener)).start();
	}
	
	/**
	 * Fetches the information first and only then loads the url, so the info fields are set before
	 * playback is posted.
	 */
	public class InfoFetch implements Runnable {
		public final String url;
		
		public InfoFetch(final String url) {
			this.url = url;
		}
		
		@Override
		public void run() {
			resolveInfo(url);
			loadSource(url);
		}
	}
	
	/**
	 * Reads the information of the media at url into the info fields, unless infoRequest is
	 * cancelled first.
	 */
	public void resolveInfo(final String url) {
		// Each call publishes its own signal in infoRequest; cancelling that signal is how others
		// stop this call's results from landing.
		final CancellationSignal request = new CancellationSignal();
		infoRequest = request;
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(url, new HashMap<String, String>());
			final String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			final String author = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
			final String format = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
			final Bitmap thumbnail = retriever.getFrameAtTime();
			// Checked once, after every read: the reads themselves are not interrupted, only their
			// results are discarded.
			if (request.isCanceled())
				return;
			this.title = title;
			this.author = author;
			this.format = format;
			this.thumbnail = thumbnail;
			// A missing height gives quality 0; a height of "64" gives 64.
			this.quality = height == null ? 0 : Integer.parseInt(height);
			this.streamUrl = url;
			// The id is the url's last path segment: a url ending in /clip.mp4 gives clip.mp4.
			this.id = Uri.parse(url).getLastPathSegment();
		}
		catch (final IOException | RuntimeException ignore) {
			// Media that can't be read leaves the info fields as they were.
		}
	}
	
	/**
	 * Gives ExoPlayer the url on its own looper, prepares and plays it, and starts the loading
	 * timeout.
	 */
	public void loadSource(final String url) {
		// ExoPlayer must be used on its application looper, so this may be called from the fetch
		// thread.
		new Handler(exoPlayer.getApplicationLooper()).post(() -> {
			ready = false;
			exoPlayer.setMediaItem(MediaItem.fromUri(url));
			exoPlayer.prepare();
			exoPlayer.play();
			// The loading countdown starts only after play has been called, from the time it still
			// has left.
			new LoadingTimeout(this).run();
		});
	}
	
	/**
	 * READY cancels the loading timer and a running buffering timer, each keeping the time it had
	 * left; BUFFERING after READY starts the buffering timeout.
	 */
	@Override
	public void onPlaybackStateChanged(final int playbackState) {
		if (playbackState == Player.STATE_READY) {
			ready = true;
			cancelTimers();
		}
		else if (playbackState == Player.STATE_BUFFERING && ready) {
			new BufferingTimeout(this).run();
		}
	}
	
	public void reportEvent(final String name, final List<Report.Param> params) {
		// A null params becomes an empty list, so listeners can always iterate params.
		listener.onReport(new Report(name, params == null ? Collections.<Report.Param>emptyList() : params));
	}
	
	public void notifyState(final int state) {
		listener.onState(state);
	}
	
	public List<Report.Param> eventParams(final EventTime eventTime) {
		// Fixed order of realtime, position and buffered duration, each a boxed Long;
		// Arrays.asList gives a fixed-size list, so a caller that adds its own params must build a
		// new list.
		return Arrays.asList(
				new Report.Param("REALTIME_MS", eventTime.realtimeMs),
				new Report.Param("CURRENT_POSITION_MS", eventTime.currentPlaybackPositionMs),
				new Report.Param("TOTAL_BUFFERED_DURATION_MS", eventTime.totalBufferedDurationMs));
	}
	
	public List<Report.Param> formatParams(final Format format) {
		// Width, height and bitrate are boxed Integers, the frame rate a Float and the MIME type a
		// String, possibly null.
		return Arrays.asList(
				new Report.Param("WIDTH", format.width),
				new Report.Param("HEIGHT", format.height),
				new Report.Param("BITRATE", format.bitrate),
				new Report.Param("FRAME_RATE", format.frameRate),
				new Report.Param("MIME_TYPE", format.sampleMimeType));
	}
	
	/**
	 * Holds the last size given; both stay 0 until then.
	 */
	public void onVideoSize(final int width, final int height) {
		videoWidth = width;
		videoHeight = height;
	}
	
	/**
	 * C.TIME_UNSET until the player knows the length of the media.
	 */
	public long getDuration() {
		return exoPlayer.getDuration();
	}
	
	public void stopPlayback() {
		exoPlayer.stop();
		cancelTimers();
	}
	
	private void cancelTimers() {
		// Each timer exists only once its timeout has been started, so either can still be null.
		if (loadingTimer != null)
			loadingTimer.cancel();
		if (bufferingTimer != null)
			bufferingTimer.cancel();
	}
	
	public void deliverInfo(final VideoInfoListener listener, final VideoInfo info) {
		// Posted to the main looper so the listener always runs on the main thread, whichever
		// thread delivers.
		new Handler(Looper.getMainLooper()).post(() -> listener.onVideoInfo(info));
	}
}
