/*
 * Callback that turns a chosen list index into a height from NetworkInfo's height list and saves
 * it under "mirrorHeight"; apply writes asynchronously.
 */
package app.tls;

import android.content.Context;
import android.content.SharedPreferences;
import app.settings.BaseActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class MirrorHeightSetter extends Lambda implements Function1 {
    public final Context context;

    public final SharedPreferences prefs;


    public MirrorHeightSetter(BaseActivity baseActivity, SharedPreferences sharedPreferences) {
        super(1);
        this.context = baseActivity;
        this.prefs = sharedPreferences;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        int index = ((Number) value).intValue();
        int height = NetworkInfo.mirrorHeights.get(index).intValue();
        // The write happens only when the height differs from the current one. An index out of
        // range throws from get.
        if (height != NetworkInfo.mirrorHeight(context)) {
            prefs.edit().putInt("mirrorHeight", height).apply();
        }
        return Unit.INSTANCE;
    }
}
