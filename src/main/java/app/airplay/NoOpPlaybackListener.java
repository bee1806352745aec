/*
 * Shared state listener that takes a PlaybackState and ignores it; SwitchablePlayer.switchEngine
 * installs it on the outgoing engine just before releasing that engine.
 */
package app.airplay;

import app.player.PlaybackState;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class NoOpPlaybackListener extends Lambda implements Function1 {
    public static final NoOpPlaybackListener INSTANCE = new NoOpPlaybackListener();

    NoOpPlaybackListener() {
        super(1);
    }

    @Override
    public final Object invoke(Object o) {
        // A null argument throws here even though the value is discarded, and a non-PlaybackState
        // argument fails the cast.
        Intrinsics.checkNotNullParameter((PlaybackState) o, "it");
        return Unit.INSTANCE;
    }
}
