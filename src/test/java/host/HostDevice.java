package host;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The device part that tests and examples play on under Robolectric: the shipped clip (64x64, 1 s,
 * H.264), a video decoder, and a clock stepped while the playback thread runs.
 */
public final class HostDevice {
	
	/**
	 * getResource returns null when clip.mp4 is not on the test classpath, so class initialisation
	 * fails then.
	 */
	public static final String CLIP = HostDevice.class.getResource("/clip.mp4").getPath();
	
	private static final String DECODER = "host.avc.decoder";
	
	/** Registers an H.264 decoder that copies each input buffer to its output. */
	public static void addVideoDecoder() {
		final MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64);
		final CodecProfileLevel level = new CodecProfileLevel();
		level.profile = CodecProfileLevel.AVCProfileBaseline;
		level.level = CodecProfileLevel.AVCLevel4;
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(DECODER)
				.setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
						.setProfileLevels(new CodecProfileLevel[] { level })
						.setColorFormats(new int[] { CodecCapabilities.COLOR_FormatYUV420Flexible }).build())
				.build());
		// Input and output buffers are 64 KiB each.
		ShadowMediaCodec.addDecoder(DECODER, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
	}
	
	public static void reset() {
		ShadowMediaCodec.clearCodecs();
		ShadowMediaCodecList.reset();
		// Without clearing this cache, MediaCodecUtil could keep answering with decoder info found
		// before the reset.
		MediaCodecUtil.clearDecoderInfoCache();
	}
	
	/** Steps the clock 10 ms at a time until done holds or maxMs have passed; tells whether it holds. */
	public static boolean run(final ExoPlayer player, final BooleanSupplier done, final long maxMs) throws InterruptedException {
		// For example, maxMs 1000 allows at most 100 steps of 10 ms.
		for (long ms = 0; ms < maxMs && !done.getAsBoolean(); ms += 10) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
			// Playback-thread work due at the new time runs, then the main looper drains what it
			// posted back.
			shadowOf(player.getPlaybackLooper()).idle();
			shadowOf(getMainLooper()).idle();
			Thread.sleep(1);
		}
		// Rechecked so a condition that became true on the last step still counts.
		return done.getAsBoolean();
	}
}
