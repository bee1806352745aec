/*
 * Preference listener whose listenerId picks the mode: 0 watches the mirroring keys and restarts
 * AirPlay, and any other id watches "nameSuffix" and restarts DLNA. Each restart is debounced by
 * removing the pending task before posting it again with a delay, so a burst of changes yields one
 * restart after the last change.
 */
package app.airplay;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.concurrent.ExecutorService;

public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final int listenerId;

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        switch (this.listenerId) {
            case 0:
                // A null key is ignored here; Android may pass null when the preferences are
                // cleared.
                if (key != null) {
                    switch (key) {
                        case "mirrorCodec":
                        case "nameSuffix":
                        case "mirrorFps":
                        case "mirrorHeight":
                            break;
                        default:
                            return;
                    }
                    Application application = AirPlayPlayback.application;
                    Handler mainHandler = AirPlayPlayback.mainHandler;
                    DelayedTask retryTask = AirPlayPlayback.retryTask;
                    mainHandler.removeCallbacks(retryTask);
                    // For example, changes at 0 ms and 600 ms run retryTask only once, at 1600 ms.
                    mainHandler.postDelayed(retryTask, 1000L);
                }
                return;
            default:
                {
                    ExecutorService executor = DlnaController.executor;
                    // areEqual tolerates a null key, which simply does not match.
                    if (kotlin.jvm.internal.Intrinsics.areEqual(key, "nameSuffix")) {
                        Handler handler = DlnaController.handler;
                        DelayedTask restartTask = DlnaController.restartTask;
                        handler.removeCallbacks(restartTask);
                        handler.postDelayed(restartTask, 500L);
                    }
                    return;
                }
        }
    }

    public PrefsChangeListener(int listenerId) {
        this.listenerId = listenerId;
    }
}
