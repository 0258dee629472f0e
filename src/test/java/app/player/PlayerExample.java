/*
 * Drives VideoPlayer against a local clip the way an app would, printing each report, each state,
 * the fetched info and the video's size and duration. It then runs a PlaybackController briefly to
 * show its poll messages arriving on the main looper.
 */
package app.player;

import static android.os.Looper.getMainLooper;
import static host.HostDevice.CLIP;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import app.core.PlayerOptions;
import app.core.Report;
import host.HostDevice;

import java.util.stream.Collectors;

/**
 * Example, not a test: plays the clip through VideoPlayer on Robolectric's host and prints what the
 * listener gets. Run: mvn -B test -Dtest=PlayerExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
	
	@Test
	public void run() throws Exception {
		HostDevice.addVideoDecoder();
		// Metadata for the clip lets resolveInfo read a title and a height, so the info line
		// prints 64p.
		ShadowMediaMetadataRetriever.addMetadata(CLIP, MediaMetadataRetriever.METADATA_KEY_TITLE, "Blue clip");
		ShadowMediaMetadataRetriever.addMetadata(CLIP, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
		// Loading and buffering may each take 10000 ms; the info fetch is limited to 5000.
		final PlayerOptions options = new PlayerOptions(10000, 10000, 5000);
		final VideoPlayer player = new VideoPlayer(RuntimeEnvironment.getApplication(), options, new VideoPlayer.Listener() {
			public void onReport(final Report report) {
				System.out.println("report " + report.name + report.params.stream().map(p -> p.name + "=" + p.value)
						.collect(Collectors.joining(", ", " {", "}")));
			}
			
			public void onState(final int state) {
				System.out.println("state " + state);
			}
		});
		player.exoPlayer.setVideoSurface(new Surface(new SurfaceTexture(0)));
		player.play(CLIP, info -> System.out.println("info " + info.title + ", " + info.quality + "p, id " + info.id));
		// Runs the player until it has ended, with a limit of 10000.
		HostDevice.run(player.exoPlayer, () -> player.exoPlayer.getPlaybackState() == Player.STATE_ENDED, 10000);
		System.out.println("video " + player.videoWidth + "x" + player.videoHeight + ", duration "
				+ new DurationSource(player, options).getDuration() + " ms");
		
		final PlaybackController controller = new PlaybackController(new Handler(getMainLooper(), message -> {
			System.out.println("poll message " + message.what);
			// Returning true marks the message as handled.
			return true;
		}));
		controller.startPolling();
		// About 1500 ms of polling gives roughly two messages.
		Thread.sleep(1500);
		controller.stopPolling();
		// Messages posted from the poller's thread wait in the main looper's queue until it is
		// idled here.
		shadowOf(getMainLooper()).idle();
		player.exoPlayer.release();
		HostDevice.reset();
	}
}
