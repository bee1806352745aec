package app.airplay;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

public final class AutoFullscreenListener implements CompoundButton.OnCheckedChangeListener {

    public final SharedPreferences prefs;
    public final e4.a_2 fullscreenCallback;

    public AutoFullscreenListener(SharedPreferences prefs, e4.a_2 fullscreenCallback) {
        this.prefs = prefs;
        this.fullscreenCallback = fullscreenCallback;
    }

    @Override
    public final void onCheckedChanged(CompoundButton c, boolean v) {
        e4.a_2 fullscreenCallback = this.fullscreenCallback;
        f4.h_2.e(fullscreenCallback, "$fullscreenChanged");
        // apply() updates the in-memory preferences at once, so the callback already sees the new
        // autoFullscreen value.
        prefs.edit().putBoolean("autoFullscreen", v).apply();
        fullscreenCallback.b();
    }
}
