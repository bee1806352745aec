/*
 * Selection callback for the player choice row: index 1 stores "system" under the "player" key,
 * and any other index stores "exo".
 */
package app.airplay;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PlayerChoiceSaver extends Lambda implements Function1 {
    public final SharedPreferences preferences;

    @Override
    public final Object invoke(Object o) {
        String player;
        if (((Number) o).intValue() == 1) {
            player = "system";
        } else {
            player = "exo";
        }
        SharedPreferences preferences = this.preferences;
        // It writes only when the value changes, through an asynchronous apply(); for example,
        // choosing index 0 with nothing stored reads the default "exo" and writes nothing.
        if (!Intrinsics.areEqual(preferences.getString("player", "exo"), player)) {
            preferences.edit().putString("player", player).apply();
        }
        return Unit.INSTANCE;
    }

    public PlayerChoiceSaver(SharedPreferences preferences) {
        super(1);
        this.preferences = preferences;
    }
}
