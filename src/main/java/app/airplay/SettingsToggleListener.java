/*
 * Writes one boolean preference each time a settings switch changes, with type choosing which one.
 * Type 0 stores showCastStatistics in the NetworkInfo preferences, 1 stores builtinBrowser in the
 * webpage preferences, and any other value stores album in the ReceiveStorage preferences. Each
 * write uses apply, so it is saved in the background and the switch gets no result back. The
 * activity passed to the constructor is the context in all three cases and is cast to Activity for
 * the last one.
 */
package app.airplay;

import android.app.Activity;
import android.content.Context;
import android.widget.CompoundButton;

import app.discovery.ReceiveStorage;
import app.settings.BaseActivity;

public final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int type;
    public final Context context;

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = this.type;
        Context context = this.context;
        switch (i) {
            case 0:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "$context");
                app.tls.NetworkInfo.getPreferences(context).edit().putBoolean("showCastStatistics", z).apply();
                break;
            case 1:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "$context");
                context.getSharedPreferences("webpage", 0).edit().putBoolean("builtinBrowser", z).apply();
                break;
            default:
                Activity activity = (Activity) context;
                app.discovery.ReceiveStorage receiveStorage = ReceiveStorage.INSTANCE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "$activity");
                receiveStorage.getClass();
                app.discovery.ReceiveStorage.getPreferences(activity).edit().putBoolean("album", z).apply();
                break;
        }
    }

    public SettingsToggleListener(BaseActivity activity, int type) {
        this.type = type;
        this.context = activity;
    }
}
