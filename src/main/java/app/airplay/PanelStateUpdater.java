/*
 * Forwards playback state updates to an activity's control panel, but only while that activity is
 * not finishing and still shows the stream this updater was created for.
 */
package app.airplay;

import com.selvivia.dst.PlaybackActivity;

import app.player.PlaybackControlView;
import app.player.PlaybackState;

public final class PanelStateUpdater implements kotlin.jvm.functions.Function1<PlaybackState, kotlin.Unit> {
    public final PlaybackActivity activity;
    public final String sessionId;

    public PanelStateUpdater(PlaybackActivity activity, String sessionId) {
        super();
        this.activity = activity;
        this.sessionId = sessionId;
    }

    @Override
    public final kotlin.Unit invoke(PlaybackState obj) {
        PlaybackState state = (PlaybackState) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "state");
        PlaybackActivity activity = this.activity;
        // areEqual is null-safe, so a null streamId matches only a null sessionId; updates for a
        // stream the activity no longer shows are dropped.
        if (!activity.finishing && kotlin.jvm.internal.Intrinsics.areEqual(activity.streamId, sessionId)) {
            PlaybackControlView panel = activity.panel;
            // An unset panel on a live, matching activity throws
            // UninitializedPropertyAccessException.
            if (panel == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("panel");
                throw null;
            }
            panel.updateState(state);
        }
        return kotlin.Unit.INSTANCE;
    }
}
