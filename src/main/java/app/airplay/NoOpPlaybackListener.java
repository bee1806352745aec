package app.airplay;

import app.player.PlaybackState;
import core.UnitValue;
import functions.Function1;
import runtime.Intrinsics;
import runtime.Lambda;

/**
 * Ignores every state. Given to an engine just before switchEngine releases it.
 */
public final class NoOpPlaybackListener extends Lambda implements Function1 {
    public static final NoOpPlaybackListener INSTANCE = new NoOpPlaybackListener();

    @Override
    public final Object invoke(Object o) {
        Intrinsics.checkNotNullParameter((PlaybackState) o, "it");
        return UnitValue.INSTANCE;
    }
}
