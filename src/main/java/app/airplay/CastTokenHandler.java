package app.airplay;

import android.app.Application;

import com.selvivia.dst.CastService;

/**
 * Opens the playback notification for the token, using DlnaController's app and activity. Throws
 * if DlnaController.app was never set.
 */
public final class CastTokenHandler extends f4.Lambda implements e4.Function1 {
    public static final CastTokenHandler INSTANCE = new CastTokenHandler();

    @Override // e4.Function1
    public final Object invoke(Object obj) {
        String str = (String) obj;
        f4.Intrinsics.checkNotNullParameter(str, "token");
        Application application = app.airplay.DlnaController.app;
        if (application != null) {
            CastService.Notifications.openPlayback(application, app.airplay.DlnaController.activity.get(), str, false, false, 24);
            return x3.Unit.INSTANCE;
        }
        f4.Intrinsics.throwUninitializedPropertyAccessException("app");
        throw null;
    }
}
