package app.airplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import f4.h_2;

public final class TickReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        h_2.e(context, "context");
        h_2.e(intent, "intent");
        Handler handler = DlnaController.mainHandler;
        DelayedTask runnable = DlnaController.startTask;
        // Removing before posting collapses a burst of broadcasts into one startTask run, one
        // second after the last.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1000L);
    }
}
