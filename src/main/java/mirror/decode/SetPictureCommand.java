package mirror.decode;

import android.view.Surface;

import app.airplay.AirPlayPlayback;
import app.airplay.AirPlaySession;

/**
 * Three forms. (width, height, 0, decoder) and (decoder, surface, 0) are posted to the decoder's
 * handler: a stream size change (FormatChangeAction) and a surface attach or detach
 * (SurfaceAttachAction). (id, error, 19) is posted to the main thread: the decoder of the AirPlay
 * session with that id failed, so the session is ended through showFailure.
 */
public final class SetPictureCommand implements Runnable {
    public final int width;
    public final int height;
    public final int kind;
    public final MirrorDecoder decoder;
    public final Surface surface;
    public final String id;
    public final Exception error;
    private final boolean sizeChange;

    public SetPictureCommand(int width, int height, int kind, MirrorDecoder decoder) {
        this(width, height, kind, decoder, null, null, null, true);
    }

    public SetPictureCommand(MirrorDecoder decoder, Surface surface, int kind) {
        this(0, 0, kind, decoder, surface, null, null, false);
    }

    public SetPictureCommand(String id, Exception error, int kind) {
        this(0, 0, kind, null, null, id, error, false);
    }

    private SetPictureCommand(int width, int height, int kind, MirrorDecoder decoder, Surface surface, String id, Exception error, boolean sizeChange) {
        this.width = width;
        this.height = height;
        this.kind = kind;
        this.decoder = decoder;
        this.surface = surface;
        this.id = id;
        this.error = error;
        this.sizeChange = sizeChange;
    }

    @Override
    public final void run() {
        if (id != null) {
            AirPlaySession session = AirPlayPlayback.INSTANCE.getSession();
            if (session != null && session.getId().equals(id)) {
                AirPlayPlayback.INSTANCE.showFailure(error);
            }
        } else if (sizeChange) {
            decoder.runTask(new FormatChangeAction(width, height, decoder));
        } else {
            decoder.runTask(new SurfaceAttachAction(surface, decoder));
        }
    }
}
