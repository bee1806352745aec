/*
 * State listener for a CastActivity. Each update refreshes the control panel and, while a play id
 * and an attached peer exist, sends a JSON progress report over the peer connection. Reports are
 * throttled using the activity's lastUpdate and currentTitle fields, which serve here as the time
 * and state of the last report.
 */
package app.airplay;

import android.os.SystemClock;

import org.json.JSONObject;

import app.discovery.PeerConnection;
import app.discovery.PlaybackUpdater;
import app.player.PlaybackControlView;
import app.player.PlaybackState;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PlaybackProgressReporter extends Lambda implements Function1 {
    public final CastActivity owner;

    @Override
    public final Object invoke(Object o) {
        try {
            PlaybackState playbackState = (PlaybackState) o;
            Intrinsics.checkNotNullParameter(playbackState, "playback");
            CastActivity owner = this.owner;
            PlaybackControlView panel = owner.panel;
            if (panel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("panel");
                throw null;
            }
            // The panel is updated on every call, even when the report below is throttled or there
            // is no peer.
            panel.updateState(playbackState);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Nothing is reported while the play id is empty or no peer is attached.
            if (owner.currentPlayId.length() > 0 && owner.attachedPeerId != null) {
                long sinceLastUpdate = elapsedRealtime - owner.lastUpdate;
                String state = playbackState.state;
                // Report at most once a second unless the state changed
                if (sinceLastUpdate >= 1000L || !Intrinsics.areEqual(state, owner.currentTitle)) {
                    // The time and state are recorded before sending, so an update with no
                    // connection still counts as a report for throttling.
                    owner.lastUpdate = elapsedRealtime;
                    owner.currentTitle = state;
                    JSONObject update = new JSONObject().put("mediaId", playbackState.id).put("state", state)
                            .put("positionMs", playbackState.position).put("durationMs", playbackState.duration)
                            .put("volume", Float.valueOf(playbackState.volume)).put("playId", owner.currentPlayId);
                    Intrinsics.checkNotNullExpressionValue(update, "JSONObject().put(\"mediaI\u2026me).put(\"playId\", playId)");
                    PeerConnection connection = owner.session;
                    if (connection != null) {
                        String sessionId = connection.sessionId;
                        // The update is wrapped in a PlaybackUpdater with the connection's current
                        // session id and passed to the connection's execute.
                        connection.execute(new PlaybackUpdater(connection, sessionId, update));
                    }
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Any throwable, including a JSONException from put, is rethrown unchanged rather than
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    public PlaybackProgressReporter(final CastActivity owner) {
        super(1);
        this.owner = owner;
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
