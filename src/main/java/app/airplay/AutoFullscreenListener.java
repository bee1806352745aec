/*
 * Stores a toggle's checked state under "autoFullscreen" and then calls the supplied callback.
 */
package app.airplay;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

public final class AutoFullscreenListener implements CompoundButton.OnCheckedChangeListener {

    public final SharedPreferences prefs;
    public final kotlin.jvm.functions.Function0 fullscreenCallback;

    public AutoFullscreenListener(SharedPreferences prefs, kotlin.jvm.functions.Function0 fullscreenCallback) {
        this.prefs = prefs;
        this.fullscreenCallback = fullscreenCallback;
    }

    @Override
    public final void onCheckedChanged(CompoundButton c, boolean v) {
        kotlin.jvm.functions.Function0 fullscreenCallback = this.fullscreenCallback;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fullscreenCallback, "$fullscreenChanged");
        // apply updates the in-memory preferences at once and writes them to disk later, so the
        // callback invoked next already reads the new value.
        prefs.edit().putBoolean("autoFullscreen", v).apply();
        fullscreenCallback.invoke();
    }
}
