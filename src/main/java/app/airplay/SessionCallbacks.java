/*
 * Serves as both an error callback and a width/height callback for one CastSession. Each call is
 * re-posted to CastManager.mainHandler, as a SessionErrorTask or a ProgressUpdater, so the session
 * and its view are updated only on that handler's thread and never on the caller's thread.
 */
package app.airplay;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class SessionCallbacks extends Lambda<Unit> implements Function1<Exception, Unit>, Function2<Integer, Integer, Unit> {
    public final CastSession session;

    public SessionCallbacks(CastSession castSession) {
        super(1);
        this.session = castSession;
    }

    @Override
    public final Unit invoke(Exception exc) {
        Exception it = exc;
        Intrinsics.checkNotNullParameter(it, "error");
        CastManager.mainHandler.post(new SessionErrorTask(this.session, it, 1));
        return Unit.INSTANCE;
    }

    @Override
    public final Unit invoke(Integer num, Integer num2) {
        int intValue = num.intValue();
        int intValue2 = num2.intValue();
        // The two integers are width and then height, in ProgressUpdater's constructor order; kind
        // 0 is passed.
        CastManager.mainHandler.post(new ProgressUpdater(this.session, intValue, intValue2, 0));
        return Unit.INSTANCE;
    }
}
