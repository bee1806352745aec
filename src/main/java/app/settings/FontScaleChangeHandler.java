/*
 * Kotlin function that takes a picker index, maps it to a multiplier from
 * LanguageSettings.fontScales, saves it under fontScale and recreates the activity only when the
 * value changed.
 */
package app.settings;

import android.app.Activity;
import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class FontScaleChangeHandler extends Lambda implements Function1 {
  public final SharedPreferences preferences;

  public final Activity activity;

  public FontScaleChangeHandler (final SharedPreferences preferences, final BaseActivity activity) {
    super(1);
    this.preferences = preferences;
    this.activity = activity;
  }

  @Override public final Object invoke (final Object p1) {
    // The index must be 0 to 5 or get throws; for example 3 selects 1.2, and a missing preference
    // compares as 1.
    final int index = ((Number) p1).intValue();
    final float fontScale = LanguageSettings.fontScales.get(index);
    if (fontScale != this.preferences.getFloat("fontScale", 1f)) {
      // apply writes to disk later but updates the in-memory preferences at once, so the recreated
      // activity reads the new scale.
      this.preferences.edit().putFloat("fontScale", fontScale).apply();
      this.activity.recreate();
    }
    return Unit.INSTANCE;
  }
}
