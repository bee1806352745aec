/*
 * Gathers pieces shared across screens. Two singletons hold state: activityTracker keeps the last
 * hub activity, and deviceSetup writes the device's id and name suffix once. addGeneralSettings
 * builds three choice rows through ChoiceRows and gives each row a handler that stores the pick in
 * the "general" prefs. showAbout adds a logo, name and version line to a given layout.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.settings.BaseActivity;
import app.settings.BottomMarginApplier;
import app.settings.FontScaleChangeHandler;
import app.settings.LanguageChangeHandler;
import app.settings.LanguageSettings;
import app.settings.UsageScenarioHandler;
import app.ui.ChoiceRows;

import com.selvivia.dst.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The app's shared pieces: the activity tracker, the first-run setup and the general and about settings. */
public final class AppUtils {
    public static final ActivityTracker activityTracker = new ActivityTracker();
    public static final DeviceSetup deviceSetup = new DeviceSetup();

    private AppUtils() {
    }

    /** Remembers the hub activity that was created last. */
    public static final class ActivityTracker {
        /**
         * A weak reference lets the activity be collected after it is destroyed, so get() may
         * return null.
         */
        public WeakReference<Activity> current = new WeakReference<>(null);

        public void track(Activity activity) {
            current = new WeakReference<>(activity);
        }
    }

    public static final class DeviceSetup {
        /**
         * First run: gives the device its id (32 hex characters) and a name suffix (the id's first
         * four characters, upper-cased) in the "device" prefs. Stored values are kept.
         */
        public void install(Activity activity) {
            // Only missing values are written, so running this again keeps the id and the suffix
            // already stored.
            SharedPreferences prefs = activity.getSharedPreferences("device", Context.MODE_PRIVATE);
            String id = prefs.getString("id", null);
            SharedPreferences.Editor editor = prefs.edit();
            if (id == null) {
                // A random UUID with its four dashes removed leaves 32 hex characters.
                id = UUID.randomUUID().toString().replace("-", "");
                editor.putString("id", id);
            }
            if (prefs.getString("nameSuffix", null) == null) {
                // The suffix comes from the id, stored or new, so an id starting 3f2a gives 3F2A.
                editor.putString("nameSuffix", id.substring(0, 4).toUpperCase(Locale.ROOT));
            }
            // commit writes before returning, so reads right after setup see both values.
            editor.commit();
        }
    }

    /** Language, font size and usage scenario rows, kept in the "general" prefs; spaced rows get a bottom margin. */
    public static void addGeneralSettings(BaseActivity activity, LinearLayout layout, boolean spaced) {
        SharedPreferences prefs = activity.getSharedPreferences("general", Context.MODE_PRIVATE);
        // When spaced, each row's layout params go through BottomMarginApplier; otherwise the
        // function leaves them unchanged.
        Function1<Object, Unit> margin = spaced ? new BottomMarginApplier(activity) : params -> Unit.INSTANCE;
        List<String> languages = new ArrayList<>();
        // Labels follow the iteration order of languageOptions, while the checked index comes from
        // languageCodes, so the two must list languages in the same order.
        for (int label : LanguageSettings.languageOptions.values()) {
            languages.add(activity.getString(label));
        }
        ChoiceRows.choice(layout, R.string.general_language, languages,
                LanguageSettings.languageCodes.indexOf(prefs.getString("language", "system")), margin,
                new LanguageChangeHandler(prefs, activity));
        List<String> scales = new ArrayList<>();
        for (float scale : LanguageSettings.fontScales) {
            // Each scale becomes a whole percent, so 1.15 is shown as 115%.
            scales.add(Math.round(scale * 100) + "%");
        }
        ChoiceRows.choice(layout, R.string.general_font_scale, scales,
                LanguageSettings.fontScales.indexOf(prefs.getFloat("fontScale", 1f)), margin,
                new FontScaleChangeHandler(prefs, activity));
        List<String> scenarios = new ArrayList<>();
        scenarios.add(activity.getString(R.string.general_usage_home));
        scenarios.add(activity.getString(R.string.general_usage_office));
        ChoiceRows.choice(layout, R.string.general_usage_scenario, scenarios,
                "office".equals(prefs.getString("usageScenario", "home")) ? 1 : 0, margin,
                new UsageScenarioHandler(prefs));
    }

    /** The app's logo, name and version. */
    public static void showAbout(Activity activity, LinearLayout layout, int logoRes, int nameRes) {
        ImageView logo = new ImageView(activity);
        logo.setImageResource(logoRes);
        int size = activity.getResources().getDimensionPixelSize(R.dimen.dp64);
        layout.addView(logo, new LinearLayout.LayoutParams(size, size));
        TextView name = new TextView(activity);
        name.setText(nameRes);
        name.setTextColor(activity.getResources().getColor(R.color.selvivia_text_primary));
        name.setTextSize(0, activity.getResources().getDimension(R.dimen.sp18));
        layout.addView(name);
        String version;
        try {
            // When the package cannot be found, the version line is still shown, with an empty
            // version.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        TextView versionView = new TextView(activity);
        // The version is inserted into the about_version format string.
        versionView.setText(activity.getString(R.string.about_version, version));
        versionView.setTextColor(activity.getResources().getColor(R.color.selvivia_text_secondary));
        versionView.setTextSize(0, activity.getResources().getDimension(R.dimen.sp16));
        layout.addView(versionView);
    }
}
