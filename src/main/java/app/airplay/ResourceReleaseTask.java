package app.airplay;

import app.tls.Gate;
import mirror.decode.FpsCounter;
import mirror.decode.MirrorDecoder;
import mirror.decode.PanelTimeoutTask;
import mirror.decode.SetPictureCommand;

/**
 * Serves three callbacks for stream id. a(error) posts SetPictureCommand code 19. b() returns an
 * FPS snapshot. c(width, height) posts PanelTimeoutTask.
 */
public final class ResourceReleaseTask extends f4.i_2 implements e4.l_2, e4.p_2, e4.a_2 {
    public final String id;

    public ResourceReleaseTask(String id) {
        super();
        this.id = id;
    }

    @Override
    public Object a(Object obj) {
        Exception e = (Exception) obj;
        f4.h_2.e(e, "error");
        AirPlayPlayback.mainHandler.post(new SetPictureCommand(id, e, 19));
        return x3.d_2.a;
    }

    @Override
    public Object b() {
        CastManager castManager = CastManager.INSTANCE;
        String id = this.id;
        castManager.getClass();
        f4.h_2.e(id, "id");
        CastManager.CastSession castSession = CastManager.activeSession;
        // Stays null when no active session matches id or no FPS counter exists.
        FpsCounter.Snapshot snapshot = null;
        if (castSession != null) {
            if (!f4.h_2.a(castSession.streamId, id)) {
                castSession = null;
            }
            if (castSession != null) {
                Gate videoSession = castSession.videoSession;
                FpsCounter fpsCounter;
                // The video session's counter wins. The audio player's counter is used only when
                // the video session or its counter is absent.
                if (videoSession == null || (fpsCounter = videoSession.fpsCounter) == null) {
                    MirrorDecoder audioPlayer = castSession.audioPlayer;
                    if (audioPlayer == null) {
                        return snapshot;
                    }
                    fpsCounter = audioPlayer.fpsCounter;
                    if (fpsCounter == null) {
                        return snapshot;
                    }
                }
                snapshot = fpsCounter.snapshot();
            }
        }
        return snapshot;
    }

    @Override
    public Object c(Object obj, Object obj2) {
        // Both arguments must be Numbers. Anything else throws ClassCastException.
        int width = ((Number) obj).intValue();
        int height = ((Number) obj2).intValue();
        AirPlayPlayback.mainHandler.post(new PanelTimeoutTask(width, height, 1, id));
        return x3.d_2.a;
    }
}
