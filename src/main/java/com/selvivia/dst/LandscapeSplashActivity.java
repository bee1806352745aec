/*
 * Shows a full-screen poster and runs a countdown that posts finishRunnable on the main thread.
 * The poster depends on the "usageScenario" preference and the locale language. The timer only
 * runs between onResume and onPause: onResume stamps resumedAt and posts the task for
 * remainingMillis, and onPause cancels it and subtracts the elapsed time, so a pause continues
 * from where it stopped. onSaveInstanceState stores the time left and onCreate reads it back, so
 * recreation does not restart the full 3000 ms.
 */
package com.selvivia.dst;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import app.settings.BaseActivity;
import app.ui.DispatchTask;

import kotlin.jvm.internal.Intrinsics;

/** Landscape poster screen with a countdown that is kept across pauses and recreation. */
public final class LandscapeSplashActivity extends BaseActivity {
    public final boolean splashEnabled = true;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DispatchTask finishRunnable = new DispatchTask(17, this);
    /**
     * Time still to wait; for example, resumed at 10000 ms and paused at 11200 ms leaves 3000 -
     * 1200 = 1800.
     */
    public long remainingMillis = 3000L;
    /**
     * Zero means the countdown is not running, so onPause and onSaveInstanceState subtract
     * nothing.
     */
    public long resumedAt;
    public boolean launched;

    @Override public final boolean isFullscreen() { return splashEnabled; }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) remainingMillis = savedInstanceState.getLong("remaining", 3000L);
        String scenario = getSharedPreferences("general", MODE_PRIVATE).getString("usageScenario", "home");
        boolean office = Intrinsics.areEqual(scenario, "office");
        boolean zh = Intrinsics.areEqual(getResources().getConfiguration().locale.getLanguage(), "zh");
        ImageView view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Only the exact scenario "office" picks an office poster and only language "zh" picks a
        // Chinese one; any other value falls back to home and English.
        view.setImageResource(office ? (zh ? R.drawable.selvivia_poster_office_zh : R.drawable.selvivia_poster_office_en) : (zh ? R.drawable.selvivia_poster_home_zh : R.drawable.selvivia_poster_home_en));
        setContentView(view);
    }

    @Override public final void onResume() {
        super.onResume();
        resumedAt = SystemClock.elapsedRealtime();
        handler.postDelayed(finishRunnable, remainingMillis);
    }

    @Override public final void onPause() {
        handler.removeCallbacks(finishRunnable);
        remainingMillis -= resumedAt != 0L ? SystemClock.elapsedRealtime() - resumedAt : 0L;
        if (remainingMillis < 0L) remainingMillis = 0L;
        resumedAt = 0L;
        super.onPause();
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        // Computed without changing remainingMillis, because this can run while the task is still
        // posted, and onPause will subtract the same span itself.
        long current = remainingMillis - (resumedAt != 0L ? SystemClock.elapsedRealtime() - resumedAt : 0L);
        if (current < 0L) current = 0L;
        outState.putLong("remaining", current);
        super.onSaveInstanceState(outState);
    }

    @Override public final void onDestroy() {
        handler.removeCallbacks(finishRunnable);
        super.onDestroy();
    }
}
