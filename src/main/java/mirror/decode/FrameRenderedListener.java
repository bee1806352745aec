/*
 * Render callback that feeds each frame rendered by the decoder's current video codec into its
 * FpsCounter. It also tracks the longest gap between successive renders and logs the first
 * rendered frame.
 */
package mirror.decode;

import android.media.MediaCodec;
import android.util.Log;

/**
 * 视频帧呈现监听：计帧、记录最大渲染间隔，并在首帧渲染时打日志。
 */
public final class FrameRenderedListener implements android.media.MediaCodec.OnFrameRenderedListener {

    public final MirrorDecoder owner;

    public FrameRenderedListener(MirrorDecoder owner) {
        this.owner = owner;
    }

    @Override
    public final void onFrameRendered(android.media.MediaCodec codec, long mediaTimeUs, long nanoTime) {
        MirrorDecoder decoder = owner;

        // 只处理当前视频 codec 的帧。
        if (decoder.videoCodec == codec) {
            FpsCounter.countFrame(decoder.frameScheduler);
            long lastNanos = decoder.lastFrameNs;
            // A lastFrameNs of 0 means there is no earlier frame, so no gap is measured; a
            // 33,400,000 ns gap records as 33 ms after integer division.
            if (lastNanos != 0) {
                decoder.maxRenderGapMs = Math.max(decoder.maxRenderGapMs, (nanoTime - lastNanos) / 1_000_000);
            }
            decoder.lastFrameNs = nanoTime;

            if (decoder.renderedFrames++ == 0) {
                Log.i("MirrorDecode", "First video frame rendered");
            }
        }
    }
}
