/*
 * Applies a device rename on the connection by first storing the new name. If this side is "dst"
 * or lenient, and an NSD channel exists that is not closed, it unregisters the current service. It
 * then registers again under the new name, passing the connection's attempts count.
 */
package app.discovery;

import android.net.nsd.NsdManager;

public final class NsdRenameTask implements kotlin.jvm.functions.Function0 {
    public final kotlin.jvm.functions.Function0<kotlin.Unit> $onDone;
    public final String $renamedName;
    public final PeerConnection this$0;

    public NsdRenameTask(PeerConnection peerConnection, String renamedName, kotlin.jvm.functions.Function0<kotlin.Unit> onDone) {
        super();
        this.this$0 = peerConnection;
        this.$renamedName = renamedName;
        this.$onDone = onDone;
    }

    @Override
    public final Object invoke() {
        PeerConnection it = this.this$0;
        it.deviceName = $renamedName;
        if (kotlin.jvm.internal.Intrinsics.areEqual(it.role, "dst") || it.lenient) {
            NsdDiscovery nsdDiscovery = it.channel;
            if (nsdDiscovery != null) {
                int attempts = it.attempts;
                String renamedName = $renamedName;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(renamedName, "name");
                if (!nsdDiscovery.closed) {
                    // Drop the old registration before registering under the new name
                    NsdManager.RegistrationListener listener = nsdDiscovery.registrationListener;
                    if (listener != null) {
                        try {
                            // Any RuntimeException from unregistering is ignored, for example
                            // NsdManager rejecting a listener it does not hold. Registration under
                            // the new name goes ahead anyway.
                            nsdDiscovery.nsdManager.unregisterService(listener);
                        } catch (RuntimeException unused) {
                        }
                    }
                    nsdDiscovery.register(attempts, renamedName);
                }
            }
        }
        // This runs whether or not NSD was re-registered, so the caller always learns that the
        // rename finished.
        $onDone.invoke();
        return kotlin.Unit.INSTANCE;
    }
}
