/*
 * Adapts a CastSession to the PlayerBackend interface so the player panel can control forwarded
 * audio. play, pause and setVolume write to the session, push the change through
 * CastManager.updateVolume, and then invoke the notifier, which passes getState() to the current
 * state listener. The session's onStop callback is set to the same notifier, so stops from the
 * session also report state; release detaches it again. Loading items, seeking and track selection
 * are not supported: load throws, seekTo does nothing and the track queries return empty results.
 */
package app.airplay;

import android.content.Context;
import android.view.View;

import java.util.List;

import kotlin.ranges.RangesKt;
import app.player.AudioTrackOption;
import app.player.Playable;
import app.player.PlaybackState;
import app.player.PlayerBackend;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import mirror.decode.FpsCounter;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

public final class RemotePlaybackController implements PlayerBackend {
    public final CastSession session;
    public final String playerId;
    public final View view;
    /**
     * Kept as a field so release can compare it by identity with session.onStop.
     */
    public final StateNotifier notifier;
    /**
     * Holds exactly one listener. It starts as a no-op, addStateListener replaces it, and release
     * swaps in another no-op.
     */
    public Function1<? super PlaybackState, Unit> stateListener;

    final class StateNotifier extends Lambda<Unit> implements Function0<Unit> {
        StateNotifier() {
            super(0);
        }

        @Override
        public final Unit invoke() {
            RemotePlaybackController remotePlaybackController = RemotePlaybackController.this;
            // Reads the live state at call time, so the listener sees the values that play, pause
            // or setVolume have just written.
            remotePlaybackController.stateListener.invoke(remotePlaybackController.getState());
            return Unit.INSTANCE;
        }
    }

    static final class DefaultStateListener extends Lambda<Unit> implements Function1<PlaybackState, Unit> {
        public static final DefaultStateListener INSTANCE = new DefaultStateListener();

        DefaultStateListener() {
            super(1);
        }

        @Override
        public final Unit invoke(PlaybackState playbackState) {
            Intrinsics.checkNotNullParameter(playbackState, "it");
            return Unit.INSTANCE;
        }
    }

    static final class ReleasedStateListener extends Lambda<Unit> implements Function1<PlaybackState, Unit> {
        public static final ReleasedStateListener INSTANCE = new ReleasedStateListener();

        ReleasedStateListener() {
            super(1);
        }

        @Override
        public final Unit invoke(PlaybackState playbackState) {
            Intrinsics.checkNotNullParameter(playbackState, "it");
            return Unit.INSTANCE;
        }
    }

    public RemotePlaybackController(Context context, CastSession castSession, String str) {
        this.session = castSession;
        this.playerId = str;
        this.view = new View(context);
        this.stateListener = DefaultStateListener.INSTANCE;
        StateNotifier stateNotifier = new StateNotifier();
        this.notifier = stateNotifier;
        castSession.onStop = stateNotifier;
    }

    @Override
    public final void load(Playable playable) {
        Intrinsics.checkNotNullParameter(playable, "item");
        // Always throws. This backend plays what the connected session forwards and cannot load
        // items of its own.
        throw new IllegalStateException("Audio forwarding is already connected".toString());
    }

    @Override
    public final void play() {
        CastSession castSession = this.session;
        castSession.paused = false;
        CastManager.INSTANCE.getClass();
        // The paused flag is written to the session before updateVolume runs, so that call sees
        // the new value.
        CastManager.updateVolume(castSession);
        // ...and by the notifier, so the panel shows the new state.
        this.notifier.invoke();
    }

    @Override
    public final void pause() {
        CastSession castSession = this.session;
        castSession.paused = true;
        CastManager.INSTANCE.getClass();
        CastManager.updateVolume(castSession);
        this.notifier.invoke();
    }

    /**
     * Seeking is ignored because this backend tracks no position.
     */
    @Override
    public final void seekTo(long j) {
    }

    @Override
    public final void setVolume(float v) {
        // Clamps the value before it reaches the session, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        float clamped = RangesKt.coerceIn(v, 0f, 1f);
        CastSession castSession = this.session;
        castSession.volume = clamped;
        CastManager.INSTANCE.getClass();
        CastManager.updateVolume(castSession);
        this.notifier.invoke();
    }

    @Override
    public final PlaybackState getState() {
        CastSession castSession = this.session;
        // Any session that is not the active one reports "stopped". The active session reports
        // "paused" when either paused or muted is set, and "playing" otherwise; volume is reported
        // as stored.
        return new PlaybackState(this.playerId, CastManager.activeSession != castSession ? "stopped" : (castSession.paused || castSession.muted) ? "paused" : "playing", castSession.volume);
    }

    @Override
    public final String getAudioTrackId() {
        return null;
    }

    @Override
    public final List<AudioTrackOption> getAudioTracks() {
        return CollectionsKt.emptyList();
    }

    @Override
    public final boolean selectAudioTrack(String id) {
        return false;
    }

    @Override
    public final void addStateListener(Function1<? super PlaybackState, Unit> listener) {
        this.stateListener = listener;
    }

    @Override
    public final void stop() {
        CastManager.INSTANCE.getClass();
        // Stopping is delegated to CastManager by player id rather than by changing the session
        // directly.
        CastManager.stopSession(this.playerId);
    }

    @Override
    public final FpsCounter.Snapshot getRenderer() {
        return null;
    }

    @Override
    public final View getView() {
        return this.view;
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final void release() {
        CastSession castSession = this.session;
        // Clears onStop only if it still points at this controller's notifier, so releasing an old
        // controller does not detach the callback of a newer one.
        if (castSession.onStop == this.notifier) {
            castSession.onStop = null;
        }
        // After release, later notifier calls, for example from play, go to a listener that does
        // nothing.
        this.stateListener = ReleasedStateListener.INSTANCE;
    }
}
