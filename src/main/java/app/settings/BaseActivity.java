/*
 * Base activity that applies the saved language and font scale to each screen and keeps immersive
 * fullscreen on for subclasses that ask for it. attachBaseContext wraps the incoming context
 * through LanguageSettings before any resources load. onCreate records the stored language and
 * font scale pair, and onResume compares it with the current preferences and recreates the
 * activity when they differ, so a change made on another screen shows up on return. Fullscreen is
 * reapplied on create, on resume and on regaining window focus.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import kotlin.Pair;

import app.util.DialogFactory;

import java.util.Objects;
import java.util.WeakHashMap;

public abstract class BaseActivity extends Activity {
  /**
   * Null until onCreate runs; Pair equality on both values decides whether onResume recreates.
   */
  public Pair<String, Float> savedSettings = null;

  /// region Methods

  public final int getDimensionPixels (final int dimenId) {
    // Reading the field initializes DialogFactory
    final WeakHashMap<TextView, DialogFactory.TextViewState> textViewStates = DialogFactory.textViewStates;
    Resources resources = getResources();
    return resources.getDimensionPixelSize(dimenId);
  }

  public final void applyFullscreen () {
    if (isFullscreen()) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
  }

  @Override public final void attachBaseContext (final Context newBase) {
    super.attachBaseContext(LanguageSettings.createLocalizedContext(newBase));
  }

  /**
   * Subclasses return true to get fullscreen; the default leaves the system bars visible.
   */
  public boolean isFullscreen () {
    return false;
  }

  @Override public void onCreate (final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.savedSettings = LanguageSettings.readLanguageSettings(this);
    applyFullscreen();
  }

  @Override public void onResume () {
    super.onResume();
    if (!Objects.equals(this.savedSettings, LanguageSettings.readLanguageSettings(this))) {
      recreate();
      // Returning skips fullscreen here because the recreated instance applies it in its own
      // onCreate.
      return;
    }

    applyFullscreen();
  }

  @Override public final void onWindowFocusChanged (boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      // Reapplied on focus gain so the flags hold after focus moves away and comes back.
      applyFullscreen();
    }
  }

  /// endregion
}
