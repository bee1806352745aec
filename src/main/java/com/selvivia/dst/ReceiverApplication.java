/*
 * At process start, hands the application to DlnaController and AirPlayPlayback, hooks their
 * preference listeners and connectivity receivers, and then watches activity lifecycles. Started
 * and resumed activities are stored in DlnaController.activity through a WeakReference, so the
 * static field never keeps a finished screen alive. A stopped activity is cleared only if it is
 * still the stored one. Each start also calls CastService.Notifications.startCastService.
 */
package com.selvivia.dst;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import app.airplay.AirPlayPlayback;
import app.airplay.DelayedRefreshReceiver;
import app.airplay.DlnaController;
import app.airplay.PrefsChangeListener;
import app.airplay.TickReceiver;
import app.tls.NetworkInfo;
import app.transfer.CastFeature;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

import androidx.core.app.ActivityCompat;

/** Application startup hook. */
public final class ReceiverApplication extends Application implements Application.ActivityLifecycleCallbacks {

    @Override public final void onCreate() {
        super.onCreate();
        CastFeature.instance.verifySignature(this);
        DlnaController.app = this;
        // SharedPreferences holds change listeners weakly, so the listeners come from static
        // fields that keep them reachable.
        getSharedPreferences("device", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(DlnaController.preferenceListener);
        Context context = DlnaController.app;
        // This receiver and the one in AirPlayPlayback both listen for the connectivity-change
        // broadcast on the application context.
        context.registerReceiver(new TickReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        AirPlayPlayback.application = this;
        SharedPreferences preferences = NetworkInfo.getPreferences(AirPlayPlayback.application);
        PrefsChangeListener listener = AirPlayPlayback.preferenceListener;
        preferences.registerOnSharedPreferenceChangeListener(listener);
        // The same listener is registered on two stores, the NetworkInfo preferences and the
        // "device" file, so a change in either reaches it.
        AirPlayPlayback.application.getSharedPreferences("device", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
        AirPlayPlayback.application.registerReceiver(new DelayedRefreshReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerActivityLifecycleCallbacks(this);
    }

    @Override public final void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override public final void onActivityStarted(Activity activity) {
        ExecutorService executor = DlnaController.executor;
        DlnaController.activity = new WeakReference<>(activity);
        CastService.Notifications.startCastService(this);
    }

    @Override public final void onActivityResumed(Activity activity) {
        ExecutorService executor = DlnaController.executor;
        DlnaController.activity = new WeakReference<>(activity);
        // The notification permission is requested at runtime only from API 33; the start and
        // splash screens are skipped, so the prompt appears over a later screen.
        if (Build.VERSION.SDK_INT >= 33 && !(activity instanceof StartActivity) && !(activity instanceof LandscapeSplashActivity)) {
            SharedPreferences preferences = getSharedPreferences("dlna", MODE_PRIVATE);
            if (!preferences.getBoolean("notificationRequested", false)) {
                // The flag is stored before asking, so the prompt is shown at most once while the
                // "dlna" preferences are kept, whatever the user answers.
                preferences.edit().putBoolean("notificationRequested", true).apply();
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
    }

    @Override public final void onActivityPaused(Activity activity) {}

    @Override public final void onActivityStopped(Activity activity) {
        ExecutorService executor = DlnaController.executor;
        // The reference was set in onActivityStarted, which precedes every stop. An activity that
        // started in the meantime is left in place.
        if (DlnaController.activity.get() == activity) DlnaController.activity.clear();
    }

    @Override public final void onActivitySaveInstanceState(Activity activity, Bundle state) {}

    @Override public final void onActivityDestroyed(Activity activity) {}
}
