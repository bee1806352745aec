/*
 * Kotlin function that stores the usage scenario chosen by index: 1 saves office, and any other
 * index, including 0 or a negative value, saves home.
 */
package app.settings;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class UsageScenarioHandler extends Lambda implements Function1 {
  public final SharedPreferences preferences;

  public UsageScenarioHandler (final SharedPreferences preferences) {
    super(1);
    this.preferences = preferences;
  }

  @Override public final Object invoke (final Object p1) {
    final int index = ((Number) p1).intValue();
    final String preference = index == 1 ? "office" : "home";
    // Saved every time without recreating the activity, unlike the language and font scale
    // handlers.
    this.preferences.edit().putString("usageScenario", preference).apply();
    return Unit.INSTANCE;
  }
}
