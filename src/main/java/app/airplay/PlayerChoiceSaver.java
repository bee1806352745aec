package app.airplay;

import android.content.SharedPreferences;

import core.UnitValue;
import functions.Function1;
import runtime.Intrinsics;
import runtime.Lambda;

public final class PlayerChoiceSaver extends Lambda implements Function1 {
    public final SharedPreferences preferences;

    @Override
    public final Object invoke(Object o) {
        String player;
        // Index 1 is the system player and every other index is exo, matching the row order in
        // addPlayerSettings.
        if (((Number) o).intValue() == 1) {
            player = "system";
        } else {
            player = "exo";
        }
        SharedPreferences preferences = this.preferences;
        // The preference is written only when the value actually changes.
        if (!Intrinsics.equals(preferences.getString("player", "exo"), player)) {
            preferences.edit().putString("player", player).apply();
        }
        return UnitValue.INSTANCE;
    }

    public PlayerChoiceSaver(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
