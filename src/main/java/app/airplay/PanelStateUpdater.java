package app.airplay;

import com.selvivia.dst.PlaybackActivity;

import app.player.PlaybackControlView;
import app.player.PlaybackState;

/**
 * Updates are dropped while the activity is finishing or showing a different stream.
 */
public final class PanelStateUpdater extends f4.i_2 implements e4.l_2 {
    public final PlaybackActivity activity;
    public final String sessionId;

    public PanelStateUpdater(PlaybackActivity activity, String sessionId) {
        super();
        this.activity = activity;
        this.sessionId = sessionId;
    }

    @Override
    public final Object a(Object obj) {
        PlaybackState state = (PlaybackState) obj;
        f4.h_2.e(state, "state");
        PlaybackActivity activity = this.activity;
        if (!activity.finishing && f4.h_2.a(activity.streamId, sessionId)) {
            PlaybackControlView panel = activity.panel;
            // A null panel past that check ends in an exception, not a skipped update.
            if (panel == null) {
                f4.h_2.i("panel");
                throw null;
            }
            panel.updateState(state);
        }
        return x3.d_2.a;
    }
}
