/*
 * Forwards shared preference changes to a CastStatsView and redraws it only when the statistics
 * toggle changes, so the overlay appears or hides at once.
 */
package app.tls;

import android.content.SharedPreferences;
import kotlin.jvm.internal.Intrinsics;

public final class CastStatsPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final CastStatsView view;


    public CastStatsPrefsListener(CastStatsView castStatsView) {
        view = castStatsView;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        CastStatsView castStatsView = view;
        Intrinsics.checkNotNullParameter(castStatsView, "this$0");
        // Any other key, or a null key, is ignored here.
        if (Intrinsics.areEqual(key, "showCastStatistics")) {
            castStatsView.updateText();
        }
    }
}
