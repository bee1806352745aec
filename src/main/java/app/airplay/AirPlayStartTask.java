/*
 * Runnable that starts the AirPlay receiver through AirPlayNative.start with the captured name,
 * hardware bytes, key file path, video size, frame rate and latency flag, then posts the outcome
 * to the main handler as a StartResult. The bridge and the name sit in Ref.ObjectRef boxes whose
 * element is read only when run executes, so a value stored into a box after construction is the
 * one used. An exception thrown by the start is logged and reported as a failed start, so it does
 * not escape the executing thread.
 */
package app.airplay;

import android.util.Log;

import com.selvivia.dst.AirPlayNative;

import app.task.StartResult;

public final class AirPlayStartTask implements Runnable {
    public final kotlin.jvm.internal.Ref.ObjectRef bridge;
    public final kotlin.jvm.internal.Ref.ObjectRef name;
    public final byte[] hardware;
    public final String keyfile;
    public final int width;
    public final int height;
    public final int fps;
    public final boolean lowLatency;

    /** The Kotlin callers hand over the bridge and the name themselves. */
    public AirPlayStartTask(AirPlayNative bridge, String name, byte[] hardware, String keyfile, int width, int height, int fps, boolean lowLatency) {
        // Wraps each value in a fresh box, so no other holder can change what run later reads.
        this(ref(bridge), ref(name), hardware, keyfile, width, height, fps, lowLatency);
    }

    /** A reference holding value, as a Kotlin lambda captures a local. */
    static <T> kotlin.jvm.internal.Ref.ObjectRef<T> ref(T value) {
        kotlin.jvm.internal.Ref.ObjectRef<T> ref = new kotlin.jvm.internal.Ref.ObjectRef<>();
        ref.element = value;
        return ref;
    }

    public AirPlayStartTask(kotlin.jvm.internal.Ref.ObjectRef bridge, kotlin.jvm.internal.Ref.ObjectRef name, byte[] hardware, String keyfile, int width, int height, int fps, boolean lowLatency) {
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
        kotlin.jvm.internal.Ref.ObjectRef bridgeRef = this.bridge;
        // This check and the next run before the try, so a null box throws here instead of being
        // reported as a failed start.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bridgeRef, "$bridge");
        kotlin.jvm.internal.Ref.ObjectRef nameRef = this.name;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(nameRef, "$name");
        boolean started;
        try {
            Object bridgeObject = bridgeRef.element;
            // An unset bridge throws UninitializedPropertyAccessException, which the catch below
            // turns into started = false.
            if (bridgeObject == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("bridge");
                throw null;
            }
            AirPlayNative airPlayNative = (AirPlayNative) bridgeObject;
            String bridgeName = (String) nameRef.element;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(hardware, "hardware");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(keyfile, "keyfile");
            started = airPlayNative.start(bridgeName, hardware, keyfile, width, height, fps, lowLatency);
        } catch (Exception e) {
            Log.e("RpAirPlay", "Start failed", e);
            started = false;
        }
        // The box itself, not its element, is posted together with the result.
        AirPlayPlayback.mainHandler.post(new StartResult(1, bridgeRef, started));
    }
}
