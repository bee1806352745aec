package com.selvivia.dst;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the README: runs the app under Robolectric the way Android starts it (the
 * manifest's Application, then the launcher activity, then each screen that one opens), on a TV
 * or a phone, draws the screen that shows to target/start-tv.png or target/start-phone.png
 * (-Dstart.png=... for another file) and prints which screen it is.
 * Run: mvn -q -B test -Dtest='StartApp#tv' (or 'StartApp#phone').
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    public void tv() throws Exception { List<ActivityController<? extends Activity>> started = launch(true); show("tv", started); close(started); }

    @Test @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void phone() throws Exception { List<ActivityController<? extends Activity>> started = launch(false); show("phone", started); close(started); }

    /**
     * Starts the launcher activity, then each activity it starts in turn, as Android would, and
     * returns the controllers in start order; the last one shows.
     */
    public static List<ActivityController<? extends Activity>> launch(boolean television) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(
                television ? Configuration.UI_MODE_TYPE_TELEVISION : Configuration.UI_MODE_TYPE_NORMAL);
        List<ActivityController<? extends Activity>> started = new ArrayList<>();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null && started.size() < 8) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> previous = started.isEmpty() ? null : started.get(started.size() - 1);
            if (previous != null) previous.pause();
            started.add(Robolectric.buildActivity(type, next).setup());
            if (previous != null) {
                previous.stop();
                if (previous.get().isFinishing()) previous.destroy();
            }
            // Lets the screen's own timers and background work run, as time passes on a device; a
            // screen of another app (the permission dialog) shows over this one and is passed by.
            next = null;
            for (int i = 0; i < 40 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
                for (Intent intent; next == null && (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                    if (intent.getComponent() == null) intent.setComponent(intent.resolveActivity(app.getPackageManager()));
                    if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) next = intent;
                    else System.out.println("Start: passed by " + intent);
                }
            }
        }
        return started;
    }

    /** Closes the screens still open, as leaving the app does, so a test leaves no hub behind. */
    public static void close(List<ActivityController<? extends Activity>> started) {
        for (ActivityController<? extends Activity> c : started) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    static void show(String device, List<ActivityController<? extends Activity>> started) throws Exception {
        Activity shown = started.get(started.size() - 1).get();
        DisplayMetrics metrics = shown.getResources().getDisplayMetrics();
        View view = shown.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start-" + device + ".png"));
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        StringBuilder path = new StringBuilder();
        for (ActivityController<? extends Activity> c : started) path.append(path.length() > 0 ? " -> " : "").append(c.get().getClass().getSimpleName());
        System.out.println("Start on a " + device + ": " + path + "; the screen shown is " + shown.getClass().getName() + ", drawn to " + png.getAbsolutePath());
    }
}
