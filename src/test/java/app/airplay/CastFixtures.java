package app.airplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.selvivia.dst.PlaybackActivity;

import java.util.function.Consumer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** What the cast tests share: an H.264 decoder in Robolectric's codec list, and the playback screen opened. */
public final class CastFixtures {
    private CastFixtures() {
    }

    /** A baseline H.264 decoder up to width x height that passes its input on; seen gets each input. */
    public static void addAvcDecoder(int width, int height, Consumer<byte[]> seen) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
        baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        baseline.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{baseline}).build())
                .build());
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> {
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            seen.accept(bytes);
            out.put(bytes);
        }));
    }

    /** The next PlaybackActivity started; other screens (such as the permission request on start) are passed by. */
    static Intent nextPlaybackScreen(Application app) {
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            if (intent.getComponent() != null && PlaybackActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("no playback screen opened");
    }
}
