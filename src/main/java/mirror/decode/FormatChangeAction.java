/*
 * Applies a reported video size to the decoder. Sizes outside 1..1920 are rejected. On a real
 * change it resets the video, empties the waiting queue and stores the new size, then it always
 * reports the size through onVideoFormatChanged.
 */
package mirror.decode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** 视频尺寸变更：校验尺寸，尺寸变化时重置视频，并通知尺寸回调。 */
public final class FormatChangeAction implements Function0 {
    public final int width;
    public final int height;
    public final MirrorDecoder decoder;

    public FormatChangeAction(int width, int height, MirrorDecoder decoder) {
        this.width = width;
        this.height = height;
        this.decoder = decoder;
    }

    @Override
    public final Object invoke() {
        return b();
    }

    public final Object b() {
        int width = this.width;
        int height = this.height;
        // 宽高都必须在 1..1920 之内。
        if (!(width >= 1 && width < 1921 && height >= 1 && height < 1921)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        MirrorDecoder decoder = this.decoder;
        // 尺寸不变时不重置。
        if (decoder.videoW != width || decoder.videoH != height) {
            // The reason string is built before videoW and videoH are overwritten, so a change
            // from 1280x720 to 1920x1080 logs "format 1280x720 -> 1920x1080".
            decoder.resetVideo("format " + decoder.videoW + "x" + decoder.videoH + " -> " + width + "x" + height);

            decoder.clearVideoQueue();

            decoder.videoW = width;
            decoder.videoH = height;
        }

        // Reached even when the size is unchanged, so listeners hear every accepted format event.
        decoder.onVideoFormatChanged.invoke(Integer.valueOf(width), Integer.valueOf(height));
        return Unit.INSTANCE;
    }
}
