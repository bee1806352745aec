package mirror.decode;

import e4.a_2;
import f4.i_2;
import x3.d_2;

/** 暂停/恢复：暂停时重置视频、清空等待队列并清除时间基。 */
public final class PauseAction extends i_2 implements a_2 {
    public final MirrorDecoder decoder;
    public final boolean pause;

    public PauseAction(MirrorDecoder decoder, boolean pause) {
        this.decoder = decoder;
        this.pause = pause;
    }

    @Override
    public final Object b() {
        MirrorDecoder decoder = this.decoder;
        // paused is always updated; resuming (false) only records the flag and resets nothing.
        if ((decoder.paused = pause)) {
            decoder.resetVideo("pause");
            decoder.releaseAudio();
            decoder.clearVideoQueue();
            decoder.timeBaseNs = null;
        }

        return d_2.a;
    }
}
