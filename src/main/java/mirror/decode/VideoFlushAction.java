package mirror.decode;

import e4.a_2;
import f4.i_2;
import x3.d_2;

/** 处理 video-flush：重置视频、清空等待队列并清除时间基。 */
public final class VideoFlushAction extends i_2 implements a_2 {
    public final MirrorDecoder decoder;

    public VideoFlushAction(MirrorDecoder decoder) { this.decoder = decoder; }

    @Override
    public final Object b() {
        MirrorDecoder decoder = this.decoder;

        // Flushing always releases audio, unlike pause-free surface detach.
        decoder.resetVideo("video-flush");
        decoder.releaseAudio();
        decoder.clearVideoQueue();
        // Timing starts again from no base after this.
        decoder.timeBaseNs = null;

        return d_2.a;
    }
}
