/*
 * Carries an event from the native bridge over to another thread, and replays it through
 * AirPlayPlayback.dispatch only if the bridge and session generation captured when it was created
 * are still current. The check and the dispatch run while holding the pendingPackets monitor, so
 * they are serialized with other code that locks that queue.
 */
package app.airplay;

import com.selvivia.dst.AirPlayNative;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class AirPlayDeferredRunnable implements Runnable {
    /**
     * Holder for the bridge captured when the event was raised; an unset element is reported as an
     * uninitialized property and throws.
     */
    public final ObjectRef bridge;
    public final long sessionToken;
    public final int eventType;
    public final int firstArg;
    public final int secondArg;

    @Override
    public final void run() {
        ObjectRef bridge = this.bridge;
        long sessionToken = this.sessionToken;
        int eventType = this.eventType;
        int firstArg = this.firstArg;
        int secondArg = this.secondArg;
        Intrinsics.checkNotNullParameter(bridge, "$bridge");
        // Holding the pendingPackets lock keeps the bridge and generation comparison and the
        // dispatch together, against code that clears the queue under the same lock.
        synchronized (AirPlayPlayback.pendingPackets) {
            AirPlayNative current = AirPlayPlayback.nativeBridge;
            Object element = bridge.element;
            if (element == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bridge");
                throw null;
            }
            // Ignore events from a bridge or session that has since been replaced
            if (current == (AirPlayNative) element && AirPlayPlayback.generation == sessionToken) {
                // Example: an event created with token 5 is dropped if the generation has moved to
                // 6 since it was posted.
                AirPlayPlayback.dispatch(eventType, firstArg, secondArg);
            }
        }
    }

    /** The Kotlin callers hand over the bridge itself. */
    public AirPlayDeferredRunnable(AirPlayNative bridge, long sessionToken, int eventType, int firstArg, int secondArg) {
        this(AirPlayStartTask.ref(bridge), sessionToken, eventType, firstArg, secondArg);
    }

    public AirPlayDeferredRunnable(ObjectRef bridge, long sessionToken, int eventType, int firstArg, int secondArg) {
        this.bridge = bridge;
        this.sessionToken = sessionToken;
        this.eventType = eventType;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }
}
