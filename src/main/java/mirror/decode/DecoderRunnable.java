package mirror.decode;

/**
 * The last task of a stopped decoder. It releases the codecs, the audio output and the
 * queued video on the decode thread, then quits that thread. It runs directly, not through
 * runTask, because stopped is already set.
 */
public final class DecoderRunnable implements Runnable {
    public final MirrorDecoder decoder;
    public final int kind;

    public DecoderRunnable(MirrorDecoder decoder, int kind) {
        this.decoder = decoder;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MirrorDecoder decoder = this.decoder;
        try {
            decoder.releaseVideo();
            decoder.releaseAudio();
            decoder.clearVideoQueue();
            decoder.surface = null;
        } finally {
            decoder.thread.quitSafely();
        }
    }
}
