/*
 * Callback that clears autoFullscreenShown on its CastActivity, so the next media load may enter
 * fullscreen automatically again while the preference is on.
 */
package app.airplay;

public final class ClearAutoFullscreen extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final app.airplay.CastActivity activity;

    public ClearAutoFullscreen(app.airplay.CastActivity castActivity) {
        super(0);
        this.activity = castActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        this.activity.autoFullscreenShown = false;
        return kotlin.Unit.INSTANCE;
    }
}
