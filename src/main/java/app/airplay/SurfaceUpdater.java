/*
 * Applies a new or removed Surface to the active cast when its stream id matches this updater's
 * id; otherwise the call does nothing. With a video session, the work runs on the calling thread
 * under the session's lock: the renderer's EGL surface is released, the call waits for that to
 * finish, and a new EGL surface is created on the given Surface. Without a video session, the
 * Surface goes to the audio player as a command posted to its handler.
 */
package app.airplay;

import android.view.Surface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.tls.Gate;
import app.ui.DispatchTask;
import mirror.decode.MirrorDecoder;
import mirror.decode.SetPictureCommand;

import org.webrtc.EglRenderer;

public final class SurfaceUpdater implements kotlin.jvm.functions.Function1<Surface, kotlin.Unit> {
    public final String id;

    public SurfaceUpdater(String id) {
        super();
        this.id = id;
    }

    @Override
    public final kotlin.Unit invoke(Surface obj) {
        try {
            Surface surface = (Surface) obj;
            CastManager castManager = CastManager.INSTANCE;
            String id = this.id;
            castManager.getClass();
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
            CastSession castSession = CastManager.activeSession;
            if (castSession != null) {
                if (!kotlin.jvm.internal.Intrinsics.areEqual(castSession.streamId, id)) {
                    castSession = null;
                }
                if (castSession != null) {
                    if (castSession.videoSession != null) {
                        Gate videoSession = castSession.videoSession;
                        if (videoSession != null) {
                            synchronized (videoSession) {
                                // Once either flag is set, the session is left alone and no
                                // surface is attached.
                                if (!videoSession.released.get() && !videoSession.closed.get()) {
                                    EglRenderer renderer = videoSession.renderer;
                                    // A live session without a renderer throws
                                    // IllegalStateException.
                                    if (renderer == null) {
                                        throw new IllegalStateException("Required value was null.".toString());
                                    }
                                    // Drop the old EGL surface and wait for it before attaching the new one
                                    CountDownLatch latch = new CountDownLatch(1);
                                    renderer.releaseEglSurface(new DispatchTask(12, latch));
                                    // The lock stays held during this wait of up to 3 seconds; a
                                    // timeout throws IllegalStateException and the new surface is
                                    // not attached.
                                    if (!latch.await(3L, TimeUnit.SECONDS)) {
                                        throw new IllegalStateException("Check failed.".toString());
                                    }
                                    // A null surface only detaches: the old EGL surface is
                                    // released and none is created.
                                    if (surface != null) {
                                        renderer.createEglSurface(surface);
                                    }
                                }
                            }
                        }
                    } else {
                        // No video session: hand the surface to the audio player on its handler
                        MirrorDecoder audioPlayer = castSession.audioPlayer;
                        if (audioPlayer != null) {
                            audioPlayer.handler.post(new SetPictureCommand(audioPlayer, surface, 0));
                        }
                    }
                }
            }
            return kotlin.Unit.INSTANCE;
        } catch (InterruptedException e) {
            // InterruptedException from the wait leaves as an undeclared checked exception, since
            // invoke cannot declare it.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
