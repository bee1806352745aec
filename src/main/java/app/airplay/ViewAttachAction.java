/*
 * Passes a RatioSurfaceView, together with the activity and view name captured at construction, to
 * CastManager.attachActivity and returns its Boolean unchanged.
 */
package app.airplay;

import com.selvivia.dst.PlaybackActivity;

import mirror.decode.RatioSurfaceView;

public final class ViewAttachAction implements kotlin.jvm.functions.Function1<RatioSurfaceView, Boolean> {
    public final String viewName;
    public final PlaybackActivity activity;

    public ViewAttachAction(PlaybackActivity activity, String viewName) {
        super();
        this.viewName = viewName;
        this.activity = activity;
    }

    @Override
    public final Boolean invoke(RatioSurfaceView obj) {
        RatioSurfaceView view = (RatioSurfaceView) obj;
        // A null view throws before CastManager is reached.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "view");
        CastManager.INSTANCE.getClass();
        return CastManager.attachActivity(viewName, this.activity, view);
    }
}
