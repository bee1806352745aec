package mirror.decode;

import android.view.Surface;

/** Posted to the decoder's handler: attaches the given surface, or detaches with null. */
public final class ClearCommand implements Runnable {
    public final MirrorDecoder decoder;
    public final Surface surface;
    public final int kind;

    public ClearCommand(MirrorDecoder decoder, Surface surface, int kind) {
        this.decoder = decoder;
        this.surface = surface;
        this.kind = kind;
    }

    @Override
    public final void run() {
        decoder.runTask(new SurfaceAttachAction(surface, decoder));
    }
}
