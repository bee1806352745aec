/*
 * Broadcast receiver that reschedules AirPlayPlayback.retryTask to run one second later on the
 * main handler whenever it gets a broadcast that is not sticky.
 */
package app.airplay;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import kotlin.jvm.internal.Intrinsics;

public final class DelayedRefreshReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // The sticky value delivered at registration is ignored, so only later broadcasts schedule
        // a retry.
        if (!isInitialStickyBroadcast()) {
            Application application = AirPlayPlayback.application;
            Handler mainHandler = AirPlayPlayback.mainHandler;
            Runnable retryTask = AirPlayPlayback.retryTask;
            // Removing the pending task first collapses a burst of broadcasts into one run, 1000
            // ms after the last of them.
            mainHandler.removeCallbacks(retryTask);
            mainHandler.postDelayed(retryTask, 1000L);
        }
    }
}
