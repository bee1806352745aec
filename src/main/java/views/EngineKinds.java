package views;

/** The player engine kinds of the "player" setting: 1 = ExoPlayer, 2 = the system player. */
public final class EngineKinds {
    private EngineKinds() {
    }

    /** The position of a kind in the engine list: ExoPlayer 0, the system player 1. */
    public static int ordinal(int kind) {
        return kind - 1;
    }
}
