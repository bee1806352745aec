/*
 * Main-handler job whose taskId picks the action: 0 resets and restarts the AirPlay bridge when
 * casting is enabled, 1 runs AirPlayPlayback.restartIfIdle, 2 starts DlnaController, 3 tears
 * DlnaController down and starts it again, 4 calls EglBase10Impl.EglConnection.b, and every other
 * id calls EglBase14Impl.EglConnection.b.
 */
package app.airplay;

import android.app.Application;

import java.util.concurrent.ExecutorService;

import org.webrtc.EglBase10Impl;
import org.webrtc.EglBase14Impl;

public final class DelayedTask implements Runnable {
    public final int taskId;

    public DelayedTask(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                if (AirPlayPlayback.castEnabled) {
                    Application application = AirPlayPlayback.application;
                    AirPlayPlayback.reset();
                    AirPlayPlayback.startBridge();
                }
                return;
            case 1:
                {
                    Application application = AirPlayPlayback.application;
                    AirPlayPlayback.restartIfIdle();
                    return;
                }
            case 2:
                {
                    ExecutorService executor = DlnaController.executor;
                    DlnaController.start();
                    return;
                }
            case 3:
                // Only a running controller is restarted; when it is stopped, id 3 does nothing,
                // so this path never switches DLNA on.
                if (DlnaController.running) {
                    ExecutorService executor = DlnaController.executor;
                    DlnaController.teardown();
                    DlnaController.start();
                }
                return;
            case 4:
                EglBase10Impl.EglConnection.b();
                return;
            default:
                EglBase14Impl.EglConnection.b();
                return;
        }
    }
}
