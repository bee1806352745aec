package app.tls;

import android.content.SharedPreferences;
import f4.Intrinsics;

public final class CastStatsPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final CastStatsView view;


    public CastStatsPrefsListener(CastStatsView castStatsView) {
        view = castStatsView;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        CastStatsView castStatsView = view;
        Intrinsics.e(castStatsView, "this$0");
        // Only the statistics toggle triggers a redraw. Changes to other keys are ignored.
        if (Intrinsics.a(key, "showCastStatistics")) {
            castStatsView.updateText();
        }
    }
}
