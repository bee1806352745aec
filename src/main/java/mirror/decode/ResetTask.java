package mirror.decode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Posted to the decoder's handler. Kind 2 flushes the video (VideoFlushAction); kind 0 ends the
 * audio stream by releasing the audio decoder and output.
 */
public final class ResetTask extends Lambda implements Function0, Runnable {
    public final MirrorDecoder decoder;
    public final int kind;

    public ResetTask(MirrorDecoder decoder, int kind) {
        super(0);
        this.decoder = decoder;
        this.kind = kind;
    }

    @Override
    public final void run() {
        decoder.runTask(kind == 2 ? new VideoFlushAction(decoder) : this);
    }

    @Override
    public final Object invoke() {
        decoder.releaseAudio();
        return Unit.INSTANCE;
    }
}
