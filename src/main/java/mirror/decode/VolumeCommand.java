package mirror.decode;

/** Posted to the decoder's handler: applies a linear gain through VolumeAction. */
public final class VolumeCommand implements Runnable {
    public final MirrorDecoder decoder;
    public final float volume;

    public VolumeCommand(MirrorDecoder decoder, float volume) {
        this.decoder = decoder;
        this.volume = volume;
    }

    @Override
    public final void run() {
        decoder.runTask(new VolumeAction(decoder, volume));
    }
}
