package app.discovery;

import android.net.nsd.NsdManager;

public final class NsdRenameTask extends f4.i_2 implements e4.a_2<Object> {
    public final e4.a_2<x3.d_2> $onDone;
    public final String $renamedName;
    public final PeerConnection this$0;

    public NsdRenameTask(PeerConnection peerConnection, String renamedName, e4.a_2<x3.d_2> onDone) {
        super();
        this.this$0 = peerConnection;
        this.$renamedName = renamedName;
        this.$onDone = onDone;
    }

    /**
     * The name is always stored and onDone always runs. Only "dst" or lenient connections
     * re-register with the new name.
     */
    @Override
    public final Object b() {
        PeerConnection it = this.this$0;
        it.deviceName = $renamedName;
        if (f4.h_2.a(it.role, "dst") || it.lenient) {
            NsdDiscovery nsdDiscovery = it.channel;
            if (nsdDiscovery != null) {
                int attempts = it.attempts;
                String renamedName = $renamedName;
                f4.h_2.e(renamedName, "name");
                // A closed discovery is left unregistered rather than being revived under the new
                // name.
                if (!nsdDiscovery.closed) {
                    // Drop the old registration before registering under the new name
                    NsdManager.RegistrationListener listener = nsdDiscovery.registrationListener;
                    if (listener != null) {
                        try {
                            nsdDiscovery.nsdManager.unregisterService(listener);
                        } catch (RuntimeException unused) {
                        }
                    }
                    nsdDiscovery.register(attempts, renamedName);
                }
            }
        }
        $onDone.b();
        return x3.d_2.a;
    }
}
