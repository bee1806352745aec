package mirror.decode;

import e4.a_2;
import f4.i_2;
import x3.d_2;

/** 视频尺寸变更：校验尺寸，尺寸变化时重置视频，并通知尺寸回调。 */
public final class FormatChangeAction extends i_2 implements a_2 {
    public final int width;
    public final int height;
    public final MirrorDecoder decoder;

    public FormatChangeAction(int width, int height, MirrorDecoder decoder) {
        this.width = width;
        this.height = height;
        this.decoder = decoder;
    }

    @Override
    public final Object b() {
        int width = this.width;
        int height = this.height;
        // 宽高都必须在 1..1920 之内。
        if (!(width >= 1 && width < 1921 && height >= 1 && height < 1921)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        MirrorDecoder decoder = this.decoder;
        // 尺寸不变时不重置。
        if (decoder.width != width || decoder.height != height) {
            // The message is built before the fields change, so it shows old and new sizes.
            decoder.resetVideo("format " + decoder.width + "x" + decoder.height + " -> " + width + "x" + height);

            decoder.clearVideoQueue();

            decoder.width = width;
            decoder.height = height;
        }

        // Called on every format change, even when the size is unchanged.
        decoder.onSizeChanged.c(Integer.valueOf(width), Integer.valueOf(height));
        return d_2.a;
    }
}
