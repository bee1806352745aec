/*
 * Shared no-op state callback that checks the PlaybackState passed in is non-null, otherwise
 * ignores it, and returns Unit.
 */
package app.airplay;

import app.player.PlaybackState;

public final class IgnoreStateAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final IgnoreStateAction INSTANCE = new IgnoreStateAction();

    IgnoreStateAction() {
        // Arity 1 marks it as a one-argument function.
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        PlaybackState state = (PlaybackState) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "it");
        return kotlin.Unit.INSTANCE;
    }
}
