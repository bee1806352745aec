/*
 * Holds the table of selectable languages and font scales and turns the choices saved in the
 * general preferences into a configured context. The static block builds an ordered map from
 * language code to string resource, and the code list and font scale list that pickers index into.
 * readLanguageSettings returns the raw stored pair for change detection, while
 * createLocalizedContext checks both values, sets locale and layout direction when a specific
 * language is chosen, multiplies the system font scale, and returns a context built from a copied
 * configuration.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.selvivia.dst.R;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import util.AppUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class LanguageSettings {
	/**
	 * Insertion order follows the table below, so picker positions line up with languageCodes.
	 */
	public static final LinkedHashMap<String, Integer> languageOptions;

	/** The same map under the name AirPlay's language lookup reads. */
	public static final LinkedHashMap<String, Integer> supportedLanguages;

	/**
	 * Keys in map order; position i here is the same position a picker shows.
	 */
	public static final List<String> languageCodes;

	/**
	 * Allowed multipliers; a stored value outside this list is treated as 1.
	 */
	public static final List<Float> fontScales;

	static {
		final Pair<String, Integer>[] pairs = new Pair[] {
			new Pair<>("system", R.string.language_system),// Follow System
			new Pair<>("zh-Hans", R.string.language_chinese),// Chinese Simplified
			new Pair<>("zh-Hant", R.string.language_chinese_traditional),// Chinese Traditional
			new Pair<>("en", R.string.language_english),// English
			new Pair<>("ar", R.string.language_arabic),// Arabic
			new Pair<>("es-ES", R.string.language_spanish_spain),// Spanish - Spain
			new Pair<>("es-MX", R.string.language_spanish_mexico),// Spanish - Mexico
			new Pair<>("pt-BR", R.string.language_portuguese_brazil),// Portuguese - Brazil
			new Pair<>("pt-PT", R.string.language_portuguese_portugal),// Portuguese - Portugal
			new Pair<>("fr", R.string.language_french),// French
			new Pair<>("de", R.string.language_german),// German
			new Pair<>("ja", R.string.language_japanese),// Japanese
			new Pair<>("ko", R.string.language_korean),// Korean
			new Pair<>("ru", R.string.language_russian),// Russian
			new Pair<>("id", R.string.language_indonesian),// Indonesian
			new Pair<>("vi", R.string.language_vietnamese),// Vietnamese
			new Pair<>("th", R.string.language_thai),// Thai
			new Pair<>("hi", R.string.language_hindi),// Hindi
			new Pair<>("ms", R.string.language_malay),// Malay
			new Pair<>("it", R.string.language_italian),// Italian
			new Pair<>("tr", R.string.language_turkish),// Turkish
			new Pair<>("pl", R.string.language_polish),// Polish
			new Pair<>("nl", R.string.language_dutch),// Dutch
			new Pair<>("sv", R.string.language_swedish)// Swedish
		};
		// The 24 here must equal the table's length: extra table entries would be left out of the
		// map, and fewer would throw ArrayIndexOutOfBoundsException.
		final LinkedHashMap<String, Integer> options = new LinkedHashMap<>(MapsKt.mapCapacity(24));
		for (int index = 0; index < 24; index++) {
			final Pair<String, Integer> pair = pairs[index];
			options.put(pair.getFirst(), pair.getSecond());
		}
		languageOptions = options;
		// Both fields refer to the same map instance.
		supportedLanguages = options;
		languageCodes = CollectionsKt.toList(languageOptions.keySet());
		fontScales = CollectionsKt.listOf(new Float[] {0.5F, 0.8F, 1F, 1.2F, 1.5F, 2F});
	}

	/**
	 * Returns the stored values without checking them, defaulting to system and 1, for the
	 * equality test in BaseActivity.
	 */
	public static Pair<String, Float> readLanguageSettings (final Context context) {
		final SharedPreferences preferences = context.getSharedPreferences("general", Context.MODE_PRIVATE);
		return new Pair<>(
			preferences.getString("language", "system"),
			preferences.getFloat("fontScale", 1f)
		);
	}

	public static Context createLocalizedContext (final Context context) {
		final SharedPreferences preferences = context.getSharedPreferences("general", Context.MODE_PRIVATE);
		// Works on a copy so the incoming context's own configuration is not changed.
		final Configuration configuration = new Configuration(context.getResources().getConfiguration());

		{
			String requestedLanguage = preferences.getString("language", "system");
			if (requestedLanguage == null) {requestedLanguage = "system";}

			// Begin - Load Locale
			final Locale selected = languageCodes.contains(requestedLanguage) && !requestedLanguage.equals("system")
				? Locale.forLanguageTag(requestedLanguage)
				: configuration.locale;

			// Below API 24, give Chinese script locales without a country a region
			Locale resolved = selected;
			// Example: zh-Hant with no country becomes zh-Hant-TW and zh-Hans becomes zh-Hans-SG;
			// other languages and locales that already have a country pass through unchanged.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && selected.getLanguage().equals("zh")) {
				if (selected.getCountry().isEmpty() && CollectionsKt.listOf(new String[] {"Hans", "Hant"}).contains(selected.getScript())) {
					resolved = new Locale.Builder().setLocale(selected)
						.setRegion(selected.getScript().equals("Hant") ? "TW" : "SG").build();
				}
			}
			// End - Load Locale

			if (languageCodes.contains(requestedLanguage) && !requestedLanguage.equals("system") ||// Override
				!resolved.equals(selected)// Change
			) {
				// Layout direction follows the locale, so ar gives right-to-left; following system
				// with no region change leaves the copied configuration as it was.
				configuration.setLayoutDirection(resolved);
				// LocaleList exists only from API 24, so older versions take a single locale.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					configuration.setLocales(new LocaleList(resolved));
				} else {
					configuration.setLocale(resolved);
				}
			}
		}

		{
			float fontScale = preferences.getFloat("fontScale", 1f);
			if (!fontScales.contains(fontScale)) {fontScale = 1f;}
			// The chosen scale multiplies the system-wide scale: a system scale of 1.1 with a
			// choice of 1.5 gives 1.65.
			configuration.fontScale = Resources.getSystem().getConfiguration().fontScale * fontScale;
		}

		// Only resources read through the returned context use this configuration.
		return context.createConfigurationContext(configuration);
	}
}
