/*
 * Filters state updates from one player engine. Updates that arrive after the holder is released
 * or after its engine is replaced are dropped. Errors from engine type 2 with an item loaded go to
 * the main handler as a RenderTask. The rest update the stored position and reach stateListener.
 */
package app.airplay;

import app.dispatch.RenderTask;
import app.player.PlaybackState;
import app.player.PlayerBackend;

public final class PlaybackStateHandler implements kotlin.jvm.functions.Function1 {
    public final PlaybackSettings.SwitchablePlayer sessionHolder;
    public final PlayerBackend expectedSession;

    public PlaybackStateHandler(PlaybackSettings.SwitchablePlayer sessionHolder, PlayerBackend expectedSession) {
        super();
        this.sessionHolder = sessionHolder;
        this.expectedSession = expectedSession;
    }

    @Override
    public final Object invoke(Object statePayload) {
        PlaybackState state = (PlaybackState) statePayload;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "state");
        PlaybackSettings.SwitchablePlayer sessionHolder = this.sessionHolder;
        // Reference comparison: a late callback from a replaced engine must not touch the new
        // engine's state.
        if (sessionHolder.released || sessionHolder.engine != expectedSession) return kotlin.Unit.INSTANCE;
        String str = state.state;
        // An error from engine type 2 with an item loaded is handed to the main handler for this generation
        if (kotlin.jvm.internal.Intrinsics.areEqual(str, "error") && sessionHolder.engineType == 2 && sessionHolder.currentItem != null) {
            // The generation is read now, so the posted task carries the value current when the
            // error arrived, and stateListener never sees this error.
            int generation = sessionHolder.generation;
            sessionHolder.mainHandler.post(new RenderTask(sessionHolder, generation, expectedSession, 9));
            return kotlin.Unit.INSTANCE;
        }
        // Loading, error and stopped states leave the stored position alone
        if (!kotlin.collections.CollectionsKt.listOf(new String[]{"loading", "error", "stopped"}).contains(str)) sessionHolder.positionMs = state.position;
        sessionHolder.stateListener.invoke(state);
        return kotlin.Unit.INSTANCE;
    }
}
