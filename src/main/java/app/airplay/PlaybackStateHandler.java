package app.airplay;

import app.dispatch.RenderTask;
import app.player.PlaybackState;
import app.player.PlayerBackend;

public final class PlaybackStateHandler extends f4.i_2 implements e4.l_2 {
    public final PlaybackSettings.SwitchablePlayer sessionHolder;
    public final PlayerBackend expectedSession;

    public PlaybackStateHandler(PlaybackSettings.SwitchablePlayer sessionHolder, PlayerBackend expectedSession) {
        super();
        this.sessionHolder = sessionHolder;
        this.expectedSession = expectedSession;
    }

    @Override
    public final Object a(Object statePayload) {
        PlaybackState state = (PlaybackState) statePayload;
        f4.h_2.e(state, "state");
        PlaybackSettings.SwitchablePlayer sessionHolder = this.sessionHolder;
        // Stale callbacks are dropped: after release, or once the engine is no longer
        // expectedSession.
        if (sessionHolder.released || sessionHolder.engine != expectedSession) return x3.d_2.a;
        String str = state.state;
        // An error from engine type 2 with an item loaded is handed to the main handler for this generation
        if (f4.h_2.a(str, "error") && sessionHolder.engineType == 2 && sessionHolder.currentItem != null) {
            // This error skips stateListener and leaves positionMs unchanged.
            int generation = sessionHolder.loadGeneration;
            sessionHolder.mainHandler.post(new RenderTask(sessionHolder, generation, expectedSession, 9));
            return x3.d_2.a;
        }
        // Loading, error and stopped states leave the stored position alone
        if (!a.c_2.C0(new String[]{"loading", "error", "stopped"}).contains(str)) sessionHolder.positionMs = state.position;
        sessionHolder.stateListener.onStateChanged(state);
        return x3.d_2.a;
    }
}
