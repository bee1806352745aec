package app.airplay;

import android.util.Log;

import com.selvivia.dst.AirPlayNative;

import app.task.StartResult;

/**
 * Runs AirPlayNative.start with the captured settings and posts StartResult(1, bridge, started) to
 * the main handler.
 */
public final class AirPlayStartTask implements Runnable {
    public final f4.p_2 bridge;
    public final f4.p_2 name;
    public final byte[] hardware;
    public final String keyfile;
    public final int width;
    public final int height;
    public final int fps;
    public final boolean lowLatency;

    public AirPlayStartTask(f4.p_2 bridge, f4.p_2 name, byte[] hardware, String keyfile, int width, int height, int fps, boolean lowLatency) {
        this.bridge = bridge;
        this.name = name;
        this.hardware = hardware;
        this.keyfile = keyfile;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.lowLatency = lowLatency;
    }

    @Override
    public final void run() {
        byte[] hardware = this.hardware;
        String keyfile = this.keyfile;
        int width = this.width;
        int height = this.height;
        int fps = this.fps;
        boolean lowLatency = this.lowLatency;
        f4.p_2 bridgeRef = this.bridge;
        f4.h_2.e(bridgeRef, "$bridge");
        f4.p_2 nameRef = this.name;
        f4.h_2.e(nameRef, "$name");
        boolean started;
        try {
            // The bridge is read when the task runs, not when it is built.
            Object bridgeObject = bridgeRef.b;
            if (bridgeObject == null) {
                f4.h_2.i("bridge");
                // The resulting NullPointerException is caught below, so a missing bridge reports
                // started = false.
                throw null;
            }
            AirPlayNative airPlayNative = (AirPlayNative) bridgeObject;
            String bridgeName = (String) nameRef.b;
            f4.h_2.d(hardware, "hardware");
            f4.h_2.d(keyfile, "keyfile");
            started = airPlayNative.start(bridgeName, hardware, keyfile, width, height, fps, lowLatency);
        } catch (Exception e) {
            Log.e("RpAirPlay", "Start failed", e);
            started = false;
        }
        AirPlayPlayback.mainHandler.post(new StartResult(1, bridgeRef, started));
    }
}
