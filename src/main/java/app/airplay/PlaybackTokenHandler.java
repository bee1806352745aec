/*
 * Token callback given to each new PlaybackSession. It opens the session in the referenced
 * PlaybackActivity when that activity is still live. Otherwise it calls
 * CastService.Notifications.openPlayback with the application, the current DLNA activity and the
 * token.
 */
package app.airplay;

import android.app.Application;

import com.selvivia.dst.CastService;
import com.selvivia.dst.PlaybackActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PlaybackTokenHandler extends Lambda implements Function1 {
    public static final PlaybackTokenHandler INSTANCE = new PlaybackTokenHandler();

    PlaybackTokenHandler() {
        super(1);
    }

    @Override
    public final Object invoke(Object o) {
        String token = (String) o;
        Intrinsics.checkNotNullParameter(token, "token");
        PlaybackActivity activity = AirPlayPlayback.activityRef.get();
        // The reference is cleared before use, so a registered activity receives at most one
        // token, and the next token goes to openPlayback unless another activity has been
        // registered.
        AirPlayPlayback.activityRef.clear();
        // A finishing or destroyed activity is treated like a missing one.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.openSession(token);
        } else {
            int zero = CastService.ZERO;
            Application application = AirPlayPlayback.application;
            if (application == null) {
                Intrinsics.throwUninitializedPropertyAccessException("app");
                throw null;
            }
            CastService.Notifications.openPlayback(application, DlnaController.activity.get(), token, false, false);
        }
        return Unit.INSTANCE;
    }
}
