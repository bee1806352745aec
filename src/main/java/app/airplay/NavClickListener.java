/*
 * Click handler for the landscape screen's navigation buttons. It keeps the activity and a
 * selector given at construction; on each tap it either asks ReceiveStorage to open its directory
 * for that activity (selector 0) or starts SettingsActivity (any other value).
 */
package app.airplay;

import android.content.Intent;
import android.view.View;

import com.selvivia.dst.LandscapeMainActivity;
import com.selvivia.dst.SettingsActivity;

import app.discovery.ReceiveStorage;

/// Handles a tap on a button of the landscape screen. The `which` param picks the action.
public final class NavClickListener implements View.OnClickListener {
    public final LandscapeMainActivity activity;
    /// 0 = open the receive folder, anything else = open Settings.
    public final int which;

    public NavClickListener(LandscapeMainActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public final void onClick(View view) {
        switch (this.which) {
            case 0: {
                LandscapeMainActivity activity = this.activity;
                int screenId = LandscapeMainActivity.SCREEN_ID;
                // The check names a captured outer reference and throws if the activity is null,
                // before any action runs.
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
                // Dereferences the singleton, so a null instance fails here rather than inside
                // openDirectory.
                ReceiveStorage.instance.getClass();
                ReceiveStorage.openDirectory(activity);
                return;
            }
            default: {
                LandscapeMainActivity activity = this.activity;
                int screenId = LandscapeMainActivity.SCREEN_ID;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                return;
            }
        }
    }
}
