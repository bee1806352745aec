/*
 * Handles a flush the same way a pause does: it resets video, releases audio, empties the waiting
 * queue and drops the audio time base. Unlike a pause it always runs and does not touch the paused
 * flag.
 */
package mirror.decode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** 处理 video-flush：重置视频、清空等待队列并清除时间基。 */
public final class VideoFlushAction implements Function0 {
    public final MirrorDecoder decoder;

    public VideoFlushAction(MirrorDecoder decoder) { this.decoder = decoder; }

    @Override
    public final Object invoke() {
        return b();
    }

    public final Object b() {
        MirrorDecoder decoder = this.decoder;

        decoder.resetVideo("video-flush");
        decoder.releaseAudio();
        decoder.clearVideoQueue();
        decoder.audioTimeBaseNs = null;

        return Unit.INSTANCE;
    }
}
