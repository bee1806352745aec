/*
 * A Runnable that applies a decoded video size to a cast session on the thread that runs it;
 * SessionCallbacks posts it to CastManager.mainHandler. It acts only while the session is still
 * CastManager.activeSession. In that case it stores the width and height on the session and passes
 * them to the RatioSurfaceView held in listenerRef, if that reference is still set. Both kind
 * values perform the same steps.
 */
package app.airplay;

import mirror.decode.RatioSurfaceView;
import kotlin.jvm.internal.Intrinsics;

public final class ProgressUpdater implements Runnable {
    public final int kind;
    public final CastSession session;
    public final int width;
    public final int height;

    public ProgressUpdater(CastSession castSession, int w, int h, int kind) {
        this.kind = kind;
        this.session = castSession;
        this.width = w;
        this.height = h;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CastSession session = this.session;
                int w = this.width;
                int h = this.height;
                Intrinsics.checkNotNullParameter(session, "$session");
                // This is a reference comparison, so a size report from a session that has since
                // been replaced or stopped is dropped and cannot resize the surface of a newer
                // session.
                if (CastManager.activeSession == session) {
                    session.videoWidth = w;
                    session.videoHeight = h;
                    // listenerRef.get() can return null once the view is gone; in that case only
                    // the session's own fields are updated.
                    RatioSurfaceView rv = session.listenerRef.get();
                    if (rv != null) {
                        rv.setVideoSize(w, h);
                        return;
                    }
                    return;
                }
                return;
            default:
                CastSession session2 = this.session;
                int w2 = this.width;
                int h2 = this.height;
                Intrinsics.checkNotNullParameter(session2, "$session");
                if (CastManager.activeSession == session2) {
                    session2.videoWidth = w2;
                    session2.videoHeight = h2;
                    RatioSurfaceView rv2 = session2.listenerRef.get();
                    if (rv2 != null) {
                        rv2.setVideoSize(w2, h2);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
