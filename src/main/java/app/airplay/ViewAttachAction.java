package app.airplay;

import com.selvivia.dst.PlaybackActivity;

import mirror.decode.RatioSurfaceView;

/**
 * Passes the view, together with the activity and viewName, to CastManager.attachActivity and
 * returns that result.
 */
public final class ViewAttachAction extends f4.i_2 implements e4.l_2 {
    public final String viewName;
    public final PlaybackActivity activity;

    public ViewAttachAction(PlaybackActivity activity, String viewName) {
        super();
        this.viewName = viewName;
        this.activity = activity;
    }

    @Override
    public final Object a(Object obj) {
        RatioSurfaceView view = (RatioSurfaceView) obj;
        f4.h_2.e(view, "view");
        CastManager.INSTANCE.getClass();
        return CastManager.attachActivity(viewName, this.activity, view);
    }
}
