/*
 * Connects one mirroring stream's events to the app by stream id. Errors and video size changes
 * are posted to AirPlayPlayback's main handler, so their handling runs on that handler's thread.
 * The FPS query reads CastManager.activeSession directly on the caller's thread.
 */
package app.airplay;

import app.tls.Gate;
import mirror.decode.FpsCounter;
import mirror.decode.MirrorDecoder;
import mirror.decode.VideoSizeTask;
import mirror.decode.SetPictureCommand;

/**
 * Serves three callbacks for stream id. invoke(error) posts SetPictureCommand code 19. invoke()
 * returns an FPS snapshot. invoke(width, height) posts VideoSizeTask.
 */
public final class ResourceReleaseTask implements kotlin.jvm.functions.Function1<Exception, kotlin.Unit>, kotlin.jvm.functions.Function2<Object, Object, kotlin.Unit> {
    /**
     * Stream id the callbacks belong to; it is matched against CastManager.activeSession.streamId
     * and passed on with each posted command.
     */
    public final String id;

    public ResourceReleaseTask(String id) {
        super();
        this.id = id;
    }

    @Override
    public kotlin.Unit invoke(Exception obj) {
        Exception e = (Exception) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(e, "error");
        AirPlayPlayback.mainHandler.post(new SetPictureCommand(id, e, 19));
        return kotlin.Unit.INSTANCE;
    }

    /** The FPS snapshot of the cast with this stream id (PlaybackActivity's statistics source). */
    public FpsCounter.Snapshot invoke() {
        CastManager castManager = CastManager.INSTANCE;
        String id = this.id;
        castManager.getClass();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
        CastSession castSession = CastManager.activeSession;
        FpsCounter.Snapshot snapshot = null;
        if (castSession != null) {
            // A session for another stream counts as no session, so the result is null rather than
            // another stream's numbers.
            if (!kotlin.jvm.internal.Intrinsics.areEqual(castSession.streamId, id)) {
                castSession = null;
            }
            if (castSession != null) {
                Gate videoSession = castSession.videoSession;
                FpsCounter fpsCounter;
                // The video session's counter is preferred; the audio player's counter is used
                // only when there is no video session or that session has no counter.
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
    public kotlin.Unit invoke(Object obj, Object obj2) {
        // Both arguments must be Number instances, otherwise the casts throw ClassCastException.
        int width = ((Number) obj).intValue();
        int height = ((Number) obj2).intValue();
        AirPlayPlayback.mainHandler.post(new VideoSizeTask(width, height, id));
        return kotlin.Unit.INSTANCE;
    }
}
