/*
 * Scans the device's regular codec list for a decoder that accepts video/hevc and can be used for
 * plain playback at a given size and frame rate. Each decoder is filtered in order: encoders,
 * those without the HEVC type, those that require secure or tunneled playback and those without
 * the Main profile are skipped. The first decoder that supports the size in both orientations ends
 * the search with true.
 */
package mirror.decode;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import kotlin.text.StringsKt;

/**
 * 检查本机是否有能在指定分辨率和帧率下解码 HEVC Main profile 的解码器。
 */
public final class HevcSupportChecker {
    public static final HevcSupportChecker INSTANCE = new HevcSupportChecker();

    /**
     * @return true 当且仅当存在一个 HEVC 解码器：不要求 secure/tunneled 播放，支持 Main profile，
     *         且横竖两个方向都支持 [width]x[height]@[fps]。查询出错时按"不支持"处理。
     */
    public static boolean isHevcSupported(int width, int height, int fps) {
        // Non-positive arguments are refused before any codec query.
        if (width <= 0 || height <= 0 || fps <= 0) return false;

        try {
            for (MediaCodecInfo codec : new android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (codec.isEncoder()) continue;

                boolean hasHevc = false;
                for (String type : codec.getSupportedTypes()) {
                    // The type match ignores case.
                    if (StringsKt.equals(type, "video/hevc", true)) {
                        hasHevc = true;
                        break;
                    }
                }
                if (!hasHevc) continue;

                // The per-codec try keeps one failing query from ending the scan; a failure
                // outside it, such as while listing codecs, ends in false.
                try {
                    MediaCodecInfo.CodecCapabilities caps = codec.getCapabilitiesForType("video/hevc");
                    MediaCodecInfo.VideoCapabilities video = caps.getVideoCapabilities();

                    // 跳过要求 secure 或 tunneled 播放的解码器。
                    if (caps.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)
                            || caps.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)) {
                        continue;
                    }

                    boolean hasMainProfile = false;
                    for (MediaCodecInfo.CodecProfileLevel pl : caps.profileLevels) {
                        if (pl.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain) {
                            hasMainProfile = true;
                            break;
                        }
                    }
                    if (!hasMainProfile) continue;

                    // 横竖两个方向都需要支持。
                    double framePerSecond = fps;
                    // Checking height x width as well means a 1920x1080 request also needs
                    // 1080x1920 at the same rate.
                    if (video.areSizeAndRateSupported(width, height, framePerSecond)
                            && video.areSizeAndRateSupported(height, width, framePerSecond)) {
                        return true;
                    }
                } catch (Throwable e) {
                    // 单个解码器查询能力出错时按不支持处理，继续看下一个。
                }
            }
        } catch (Throwable ignored) {
            // 任何异常都按不支持处理。
        }

        return false;
    }
}
