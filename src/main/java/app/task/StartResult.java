package app.task;

import com.selvivia.dst.AirPlayNative;

import app.airplay.AirPlayPlayback;
import kotlin.jvm.internal.Ref;

/**
 * Posted to the main thread when a receiver start has run. kind 1 is the AirPlay bridge: a failed
 * start of the bridge that is still current resets it and retries after 500 ms.
 */
public final class StartResult implements Runnable {
    public final int kind;
    public final Ref.ObjectRef bridge;
    public final boolean started;

    public StartResult(int kind, Ref.ObjectRef bridge, boolean started) {
        this.kind = kind;
        this.bridge = bridge;
        this.started = started;
    }

    @Override
    public final void run() {
        if (kind != 1 || started) {
            return;
        }
        AirPlayNative current = AirPlayPlayback.nativeBridge;
        if (current != null && current == bridge.element) {
            AirPlayPlayback.showFailure(new IllegalStateException("AirPlay start failed"));
        }
    }
}
