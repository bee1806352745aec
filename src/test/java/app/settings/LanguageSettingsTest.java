/*
 * Checks that LanguageSettings.createLocalizedContext applies the "language" and "fontScale"
 * values from the "general" preferences to the returned context's configuration. The test runs
 * with an en-US device locale, which an unrecognised language leaves in place, and a scale of 3
 * falls back to 1.
 */
package app.settings;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The stored language and font scale applied to a context; unknown values fall back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "en-rUS")
public class LanguageSettingsTest {
    private static Configuration localized(String language, float fontScale) {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes at once, so both keys are stored before the context is built; each call
        // overwrites both.
        app.getSharedPreferences("general", Context.MODE_PRIVATE).edit().putString("language", language).putFloat("fontScale", fontScale).commit();
        return LanguageSettings.createLocalizedContext(app).getResources().getConfiguration();
    }

    @Test public void appliesStoredLanguageAndFontScale() {
        Configuration config = localized("zh-Hant", 1.5F);
        assertEquals("zh", config.getLocales().get(0).getLanguage());
        // The script subtag survives, so zh-Hant is applied as a full language tag rather than as
        // zh alone.
        assertEquals("Hant", config.getLocales().get(0).getScript());
        assertEquals(1.5F, config.fontScale, 0.001F);
    }

    @Test public void unknownLanguageAndScaleKeepTheSystemOnes() {
        Configuration config = localized("xx", 3F);
        assertEquals("en", config.getLocales().get(0).getLanguage());
        assertEquals(1F, config.fontScale, 0.001F);
    }
}
