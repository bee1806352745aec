/*
 * Shared callback that opens playback for a non-null token through
 * CastService.Notifications.openPlayback, using the application and the activity held by
 * DlnaController. If DlnaController.app has not been set, it throws the uninitialized-property
 * error instead of opening anything.
 */
package app.airplay;

import android.app.Application;

import com.selvivia.dst.CastService;

public final class CastTokenHandler extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    public static final CastTokenHandler INSTANCE = new CastTokenHandler();

    CastTokenHandler() {
        super(1);
    }

    @Override // kotlin.jvm.functions.Function1
    public final kotlin.Unit invoke(String obj) {
        String str = (String) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "token");
        Application application = app.airplay.DlnaController.app;
        if (application != null) {
            CastService.Notifications.openPlayback(application, app.airplay.DlnaController.activity.get(), str, false, false);
            return kotlin.Unit.INSTANCE;
        }
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("app");
        throw null;
    }
}
