/*
 * Drives SettingsActivity in a TV-sized configuration by clicking rows found by their visible
 * text, then checks the preferences they wrote through SharedPreferences and the NetworkInfo
 * getters. The language test clicks French and lets the main looper run the recreation. It then
 * checks that the controller now holds a new activity whose configuration is French.
 */
package com.selvivia.dst;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.tls.NetworkInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The TV settings rows write their prefs, About shows the manifest's version, and a language change recreates the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SettingsTest {
    /**
     * Finds the first view in the window whose text equals the string resource and clicks it; a
     * missing row ends in a NullPointerException.
     */
    static void click(Activity activity, int textRes) {
        StartTest.find(activity.getWindow().getDecorView(), activity.getString(textRes)).performClick();
    }

    @Test
    public void rowsWriteTheirPrefs() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.string.general_usage_office);
        click(settings, R.string.cast_resolution_1080);
        click(settings, R.string.cast_fps_60);
        click(settings, R.string.webpage_builtin_browser);
        assertEquals("office", settings.getSharedPreferences("general", Context.MODE_PRIVATE).getString("usageScenario", null));
        assertEquals(1080, NetworkInfo.getResolution(settings));
        assertEquals(60, NetworkInfo.getFrameRate(settings));
        assertTrue(settings.getSharedPreferences("webpage", Context.MODE_PRIVATE).getBoolean("builtinBrowser", false));
        // The switch row must also show the new state, not just store it.
        assertTrue(((Switch) StartTest.find(settings.getWindow().getDecorView(), settings.getString(R.string.webpage_builtin_browser))).isChecked());
        click(settings, R.string.about);
        // The About text is the about_version format filled with 1.0, which has to equal the
        // version the screen shows.
        assertNotNull(StartTest.find(settings.getWindow().getDecorView(), settings.getString(R.string.about_version, "1.0")));
    }

    @Test
    public void languageChangeRecreatesTheScreenInThatLanguage() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity first = controller.get();
        click(first, R.string.language_french);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fr", first.getSharedPreferences("general", Context.MODE_PRIVATE).getString("language", null));
        // Recreation replaces the controller's activity, so a different instance here shows that
        // the screen was rebuilt.
        assertNotSame(first, controller.get());
        assertEquals("fr", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
