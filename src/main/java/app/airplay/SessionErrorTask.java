/*
 * A Runnable that forwards an exception for a session to CastManager.onMediaReceiveError on
 * whichever thread runs it. That thread is CastManager.mainHandler's thread when the task is
 * posted by SessionCallbacks. All four branches of the kind switch make the same call, so the kind
 * value (SessionCallbacks passes 1) does not change the outcome.
 */
package app.airplay;

import kotlin.jvm.internal.Intrinsics;

public final class SessionErrorTask implements Runnable {
    /**
     * Values 0, 1, 2 and any other value all route to the same handler.
     */
    public final int kind;
    public final CastSession session;
    public final Exception error;

    @Override
    public final void run() {
        int i = this.kind;
        Exception exc = this.error;
        CastSession castSession = this.session;
        switch (i) {
            case 0:
                // These checks raise a NullPointerException if either captured value is null,
                // before CastManager is reached.
                Intrinsics.checkNotNullParameter(castSession, "$session");
                Intrinsics.checkNotNullParameter(exc, "$error");
                // The INSTANCE.getClass() call does not affect the result; onMediaReceiveError is
                // invoked as a static method.
                CastManager.INSTANCE.getClass();
                CastManager.onMediaReceiveError(castSession, exc);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(castSession, "$session");
                Intrinsics.checkNotNullParameter(exc, "$error");
                CastManager.INSTANCE.getClass();
                CastManager.onMediaReceiveError(castSession, exc);
                return;
            case 2:
                Intrinsics.checkNotNullParameter(castSession, "$session");
                Intrinsics.checkNotNullParameter(exc, "$error");
                CastManager.INSTANCE.getClass();
                CastManager.onMediaReceiveError(castSession, exc);
                return;
            default:
                Intrinsics.checkNotNullParameter(castSession, "$session");
                Intrinsics.checkNotNullParameter(exc, "$error");
                CastManager.INSTANCE.getClass();
                CastManager.onMediaReceiveError(castSession, exc);
                return;
        }
    }

    public SessionErrorTask(CastSession castSession, Exception exc, int i) {
        this.kind = i;
        this.session = castSession;
        this.error = exc;
    }
}
