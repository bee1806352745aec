package app.airplay;

/**
 * Resets autoFullscreenShown so the next load can enter fullscreen automatically again.
 */
public final class ClearAutoFullscreen extends f4.Lambda implements e4.Function0 {
    public final app.airplay.CastActivity activity;

    public ClearAutoFullscreen(app.airplay.CastActivity castActivity) {
        this.activity = castActivity;
    }

    @Override // e4.Function0
    public final Object invoke() {
        this.activity.autoFullscreenShown = false;
        return x3.Unit.INSTANCE;
    }
}
