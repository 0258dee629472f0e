/*
 * Checks VideoPlayer on Robolectric: a full play over a local HTTP server, the loading and
 * buffering timeouts and how they resume, the info fetch within its limit, over it and without a
 * network, the video-only decoder reports, the poller's pace and the duration reads. The listener
 * collects into lists that the test reads afterwards. idleFor moves the main looper's clock, on
 * which the countdown timers run.
 */
package app.player;

import static android.os.Looper.getMainLooper;
import static host.HostDevice.CLIP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import app.core.PlayerOptions;
import app.core.Report;
import host.HostDevice;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	
	/**
	 * Copy-on-write lists, since reports and infos can arrive from threads other than the test's.
	 */
	final List<Report> reports = new CopyOnWriteArrayList<>();
	
	final List<Integer> states = new CopyOnWriteArrayList<>();
	
	final List<VideoInfo> infos = new CopyOnWriteArrayList<>();
	
	final VideoPlayer.Listener listener = new VideoPlayer.Listener() {
		public void onReport(final Report report) {
			reports.add(report);
		}
		
		public void onState(final int state) {
			states.add(state);
		}
	};
	
	VideoPlayer player;
	
	/**
	 * The arguments are the loading, buffering and info timeouts in ms.
	 */
	void newPlayer(final long loadingMs, final long bufferingMs, final long infoMs) {
		player = new VideoPlayer(RuntimeEnvironment.getApplication(), new PlayerOptions(loadingMs, bufferingMs, infoMs), listener);
	}
	
	List<String> names() {
		return reports.stream().map(r -> r.name).collect(Collectors.toList());
	}
	
	/**
	 * The first report with that name; the test fails with NoSuchElementException when there is
	 * none.
	 */
	Report report(final String name) {
		return reports.stream().filter(r -> r.name.equals(name)).findFirst().get();
	}
	
	static void idleFor(final long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
	
	@After
	public void resetHost() {
		// Null when a test failed before building a player.
		if (player != null)
			player.exoPlayer.release();
		HostDevice.reset();
	}
	
	@Test
	public void playsUrlWithAnalyticsReports() throws Exception {
		HostDevice.addVideoDecoder();
		// Port 0 asks the system for any free loopback port; the handler serves the whole clip
		// with its length.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/clip.mp4", exchange -> {
			final byte[] clip = Files.readAllBytes(Paths.get(CLIP));
			exchange.sendResponseHeaders(200, clip.length);
			exchange.getResponseBody().write(clip);
			exchange.close();
		});
		server.start();
		newPlayer(10000, 10000, 0);
		try {
			player.exoPlayer.setVideoSurface(new Surface(new SurfaceTexture(0)));
			player.play("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4", infos::add);
			assertTrue(HostDevice.run(player.exoPlayer, () -> player.exoPlayer.getPlaybackState() == Player.STATE_ENDED, 10000));
		}
		finally {
			server.stop(0);
		}
		assertTrue(names().containsAll(Arrays.asList("GETTING_INFORMATION", "PLAYBACK_STATE_CHANGED", "PLAYER_STATE_CHANGED",
				"LOADING_CHANGED", "IS_PLAYING_CHANGED", "BANDWIDTH_ESTIMATE", "DECODER_INITIALIZED", "VIDEO_DECODER_INITIALIZED",
				"DECODER_INPUT_FORMAT_CHANGED", "VIDEO_INPUT_FORMAT_CHANGED", "VIDEO_FRAME_PROCESSING_OFFSET")));
		final Report format = report("VIDEO_INPUT_FORMAT_CHANGED");
		// The format's five params come before the three event params, so MIME_TYPE sits at index
		// 4.
		assertEquals(Arrays.asList("WIDTH", "HEIGHT", "BITRATE", "FRAME_RATE", "MIME_TYPE", "REALTIME_MS", "CURRENT_POSITION_MS",
				"TOTAL_BUFFERED_DURATION_MS"), format.params.stream().map(p -> p.name).collect(Collectors.toList()));
		assertEquals("video/avc", format.params.get(4).value);
		// The clip's width reaches videoWidth during playback.
		assertEquals(64, player.videoWidth);
		// One play delivers its info exactly once.
		assertEquals(1, infos.size());
		// READY came in time, so the loading timeout never fires.
		idleFor(15000);
		assertFalse(names().contains("TIMEOUT_LOADING_PLAYER"));
	}
	
	@Test
	public void loadingTimeoutStopsASourceThatIsNotReady() throws Exception {
		// 3000 ms to load; calling loadSource directly skips the info fetch.
		newPlayer(3000, 10000, 0);
		// A file that is not media fails to load and never gets ready.
		player.loadSource(HostDevice.class.getResource("/robolectric.properties").getPath());
		// The error report comes within 2000, well before the loading limit.
		assertTrue(HostDevice.run(player.exoPlayer, () -> names().contains("VIDEO_ERROR_DETAIL"), 2000));
		// The error report's first param is its ExoPlaybackException type.
		assertEquals(ExoPlaybackException.TYPE_SOURCE, report("VIDEO_ERROR_DETAIL").params.get(0).value);
		// No READY ever came, so 3000 ms more lets the loading countdown run out.
		idleFor(3000);
		assertTrue(names().contains("TIMEOUT_LOADING_PLAYER"));
		// The loading timeout sets state 1 and reports it to the listener once.
		assertEquals(1, player.state);
		assertEquals(Arrays.asList(1), states);
	}
	
	@Test
	public void loadingTimeoutResumesWithTheTimeLeft() {
		newPlayer(10000, 10000, 0);
		new LoadingTimeout(player).run();
		idleFor(3500);
		// Cancelled after 3500 of 10000 ms, the time left is counted in whole seconds: 7000 is
		// kept, not 6500.
		player.loadingTimer.cancel();
		assertEquals(7000, player.loadingRemainingMs, 100);
		// The new run starts from 7000: nothing has fired at 6900, and the timeout has fired by
		// 7100.
		new LoadingTimeout(player).run();
		idleFor(6900);
		assertTrue(reports.isEmpty());
		idleFor(200);
		assertEquals(Arrays.asList("TIMEOUT_LOADING_PLAYER"), names());
	}
	
	@Test
	public void bufferingAfterReadyTimesOutWithTheTimeLeft() {
		newPlayer(10000, 3000, 0);
		// BUFFERING before any READY belongs to the first load and starts no buffering timer.
		player.onPlaybackStateChanged(Player.STATE_BUFFERING);
		assertNull(player.bufferingTimer);
		player.onPlaybackStateChanged(Player.STATE_READY);
		// After READY, BUFFERING starts the 3000 ms buffering countdown.
		player.onPlaybackStateChanged(Player.STATE_BUFFERING);
		idleFor(1500);
		// READY after 1500 ms cancels it, keeping 2000 in whole seconds.
		player.onPlaybackStateChanged(Player.STATE_READY);
		assertEquals(2000, player.bufferingRemainingMs, 100);
		// With the timer cancelled, 5000 ms pass with no report.
		idleFor(5000);
		assertTrue(reports.isEmpty());
		// BUFFERING again resumes from 2000, so 2100 ms is enough to time out.
		player.onPlaybackStateChanged(Player.STATE_BUFFERING);
		idleFor(2100);
		assertEquals(Arrays.asList("TIMEOUT_BUFFERING"), names());
		// The buffering timeout uses state 2.
		assertEquals(2, player.state);
		assertEquals(Arrays.asList(2), states);
	}
	
	@Test
	public void videoInfoIsFetchedWithinItsLimit() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(CLIP, MediaMetadataRetriever.METADATA_KEY_TITLE, "Clip");
		ShadowMediaMetadataRetriever.addMetadata(CLIP, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
		newPlayer(10000, 10000, 5000);
		// An earlier pending request, which the new play cancels.
		final CancellationSignal earlier = new CancellationSignal();
		player.infoRequest = earlier;
		player.play(CLIP, infos::add);
		assertTrue(HostDevice.run(player.exoPlayer, () -> !infos.isEmpty(), 5000));
		assertTrue(earlier.isCanceled());
		// GETTING_INFORMATION is reported before anything from the player.
		assertEquals("GETTING_INFORMATION", names().get(0));
		final VideoInfo info = infos.get(0);
		assertEquals("Clip", info.title);
		assertEquals(64, info.quality);
		assertEquals(CLIP, info.streamUrl);
		// CLIP's last path segment is clip.mp4, which becomes the id.
		assertEquals("clip.mp4", info.id);
		// The fetch also loaded the url into the player.
		assertNotNull(player.exoPlayer.getCurrentMediaItem());
	}
	
	@Test
	public void videoInfoOverItsLimitTimesOut() throws Exception {
		// An info limit of 100 ms against a fetch that sleeps 2000 ms first.
		player = new VideoPlayer(RuntimeEnvironment.getApplication(), new PlayerOptions(10000, 10000, 100), listener) {
			@Override
			public void resolveInfo(final String url) {
				try {
					Thread.sleep(2000);
					super.resolveInfo(url);
				}
				catch (final InterruptedException e) {
					// the timed-out fetch is interrupted
				}
			}
		};
		player.play(CLIP, infos::add);
		// The info still arrives, long before the sleep would end.
		assertTrue(HostDevice.run(player.exoPlayer, () -> !infos.isEmpty(), 2000));
		assertEquals(Arrays.asList("GETTING_INFORMATION", "TIMEOUT_GETTING_VIDEO_INFORMATION"), names().subList(0, 2));
		// resolveInfo never filled the fields, so the delivered info has no streamUrl.
		assertNull(infos.get(0).streamUrl);
	}
	
	@Test
	public void videoInfoWithNoConnectionFetchesNothing() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		// No active network makes NetworkMonitor report no connection.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		newPlayer(10000, 10000, 0);
		// A value already on the player, to see where the delivered info comes from.
		player.title = "Held";
		player.play(CLIP, infos::add);
		assertTrue(HostDevice.run(player.exoPlayer, () -> !infos.isEmpty(), 2000));
		// The info is built from the player's current fields, left as they were.
		assertEquals("Held", infos.get(0).title);
		// Without a connection nothing is reported and no media is loaded.
		assertTrue(reports.isEmpty());
		assertNull(player.exoPlayer.getCurrentMediaItem());
	}
	
	@Test
	public void decoderReportsAreVideoOnly() {
		newPlayer(10000, 10000, 0);
		final PlayerEventLogger logger = new PlayerEventLogger(player);
		// The first argument is realtimeMs, so the event params carry 5.
		final EventTime time = new EventTime(5, Timeline.EMPTY, 0, null, 0, Timeline.EMPTY, 0, null, 0, 0);
		final Format format = new Format.Builder().setWidth(64).setSampleMimeType("video/avc").build();
		// Audio decoder events are dropped.
		logger.onDecoderInitialized(time, C.TRACK_TYPE_AUDIO, "audio", 1);
		logger.onDecoderInputFormatChanged(time, C.TRACK_TYPE_AUDIO, format);
		assertTrue(reports.isEmpty());
		logger.onDecoderInitialized(time, C.TRACK_TYPE_VIDEO, "video", 1);
		logger.onDecoderInputFormatChanged(time, C.TRACK_TYPE_VIDEO, format);
		assertEquals(Arrays.asList("DECODER_INITIALIZED", "DECODER_INPUT_FORMAT_CHANGED"), names());
		// The decoder name comes first; realtimeMs, boxed as a Long, is the third param.
		assertEquals("video", reports.get(0).params.get(0).value);
		assertEquals(5L, reports.get(0).params.get(2).value);
		// The format report starts with WIDTH, an Integer.
		assertEquals(64, reports.get(1).params.get(0).value);
	}
	
	@Test
	public void pollsAboutOnceASecondUntilStopped() throws Exception {
		final List<Integer> messages = new CopyOnWriteArrayList<>();
		// Each handled message records its what code.
		final PlaybackController controller = new PlaybackController(new Handler(getMainLooper(), message -> messages.add(message.what)));
		controller.startPolling();
		// 1500 ms of polling: one message at the start and one about a second later.
		Thread.sleep(1500);
		controller.stopPolling();
		// A further second after stopping shows that no more are sent.
		Thread.sleep(1000);
		// Delivers what the poller queued on the main looper.
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList(4, 4), messages);
		assertNotNull(controller.pollTask);
	}
	
	@Test
	public void durationFollowsThePlayer() throws Exception {
		newPlayer(10000, 10000, 0);
		final PlayerOptions options = new PlayerOptions(10000, 10000, 0);
		// Before any source is loaded the duration is C.TIME_UNSET.
		assertEquals(C.TIME_UNSET, new DurationSource(player, options).getDuration());
		player.loadSource(CLIP);
		assertTrue(HostDevice.run(player.exoPlayer, () -> player.getDuration() != C.TIME_UNSET, 2000));
		// The clip lasts about 1000 ms, and both duration classes read it from the player.
		assertEquals(1000, new DurationSource(player, options).getDuration(), 50);
		assertEquals(1000, new DurationTimer(player, options).getDuration(), 50);
	}
}
