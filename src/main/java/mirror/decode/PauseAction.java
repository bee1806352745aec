/*
 * Records the pause flag on the decoder on every call. Only a pause also tears down playback,
 * while a resume just clears the flag.
 */
package mirror.decode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** 暂停/恢复：暂停时重置视频、清空等待队列并清除时间基。 */
public final class PauseAction implements Function0 {
    public final MirrorDecoder decoder;
    public final boolean pause;

    public PauseAction(MirrorDecoder decoder, boolean pause) {
        this.decoder = decoder;
        this.pause = pause;
    }

    @Override
    public final Object invoke() {
        return b();
    }

    public final Object b() {
        MirrorDecoder decoder = this.decoder;
        // The assignment runs whatever the value, and its result picks the branch.
        if ((decoder.paused = pause)) {
            decoder.resetVideo("pause");
            decoder.releaseAudio();
            decoder.clearVideoQueue();
            decoder.audioTimeBaseNs = null;
        }

        return Unit.INSTANCE;
    }
}
