package app.airplay;

import app.player.PlaybackState;

/**
 * Accepts a PlaybackState, ignores it, and is shared through INSTANCE.
 */
public final class IgnoreStateAction extends f4.i_2 implements e4.l_2 {
    public static final IgnoreStateAction INSTANCE = new IgnoreStateAction();

    @Override
    public final Object a(Object obj) {
        PlaybackState state = (PlaybackState) obj;
        f4.h_2.e(state, "it");
        return x3.d_2.a;
    }
}
