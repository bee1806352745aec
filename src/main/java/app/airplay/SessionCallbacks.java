package app.airplay;

import e4.l_2;
import e4.p_2;
import f4.h_2;
import f4.i_2;
import x3.d_2;

/**
 * Both callbacks only post to CastManager.mainHandler, so the session is touched later on that
 * handler's thread, not the caller's.
 */
public final class SessionCallbacks extends i_2 implements l_2<Exception, d_2>, p_2<Integer, Integer, d_2> {
    public final CastSession session;

    public SessionCallbacks(CastSession castSession) {
        this.session = castSession;
    }

    @Override
    public final d_2 a(Exception exc) {
        Exception it = exc;
        h_2.e(it, "error");
        CastManager.mainHandler.post(new SessionErrorTask(this.session, it, 1));
        return d_2.a;
    }

    @Override
    public final d_2 c(Integer num, Integer num2) {
        int intValue = num.intValue();
        int intValue2 = num2.intValue();
        // The two integers are passed on as the video width and height.
        CastManager.mainHandler.post(new ProgressUpdater(this.session, intValue, intValue2, 0));
        return d_2.a;
    }
}
