/*
 * Callback that turns a chosen list index into a frame rate from NetworkInfo's list and stores it
 * under "mirrorFps".
 */
package app.tls;

import android.content.Context;
import android.content.SharedPreferences;
import app.settings.BaseActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class MirrorFpsSetter extends Lambda implements Function1 {
    public final Context context;

    public final SharedPreferences prefs;

    public MirrorFpsSetter(BaseActivity baseActivity, SharedPreferences sharedPreferences) {
        super(1);
        this.context = baseActivity;
        this.prefs = sharedPreferences;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        int index = ((Number) value).intValue();
        int fps = NetworkInfo.mirrorFpsValues.get(index).intValue();
        // Skips the write when the value equals the current setting, so picking the same entry
        // again triggers no change listeners.
        if (fps != NetworkInfo.mirrorFps(context)) {
            prefs.edit().putInt("mirrorFps", fps).apply();
        }
        return Unit.INSTANCE;
    }
}
