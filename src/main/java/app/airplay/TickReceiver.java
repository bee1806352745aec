/*
 * Broadcast receiver that debounces DlnaController.startTask. Each broadcast cancels any pending
 * run of the task on DlnaController.mainHandler and schedules it again 1000 ms later, so a burst
 * of broadcasts leads to a single run about one second after the last one.
 */
package app.airplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import kotlin.jvm.internal.Intrinsics;

public final class TickReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        Handler handler = DlnaController.mainHandler;
        DelayedTask runnable = DlnaController.startTask;
        // Removing the callback first keeps at most one copy of the task pending.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1000L);
    }
}
