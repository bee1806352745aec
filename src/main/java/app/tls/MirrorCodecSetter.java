/*
 * Callback that takes a chosen list index, maps it to a codec name from NetworkInfo's codec list
 * and stores that name under "mirrorCodec".
 */
package app.tls;

import android.content.Context;
import android.content.SharedPreferences;
import app.settings.BaseActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class MirrorCodecSetter extends Lambda implements Function1 {
    public final Context context;

    public final SharedPreferences prefs;

    public MirrorCodecSetter(BaseActivity baseActivity, SharedPreferences sharedPreferences) {
        super(1);
        this.context = baseActivity;
        this.prefs = sharedPreferences;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        int index = ((Number) value).intValue();
        String codec = NetworkInfo.mirrorCodecs.get(index);
        // Writing only on a real change avoids firing preference listeners when the same codec is
        // picked again. An index outside the list throws from get.
        if (!Intrinsics.areEqual(codec, NetworkInfo.mirrorCodec(context))) {
            prefs.edit().putString("mirrorCodec", codec).apply();
        }
        return Unit.INSTANCE;
    }
}
