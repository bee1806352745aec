/*
 * Sets up service discovery once the transport port is known. It creates the NsdDiscovery, holds a
 * multicast lock, advertises this device when the role calls for it, and browses for peers when it
 * does. Any exception invokes the failure callback and closes the manager.
 */
package app.discovery;

import android.net.wifi.WifiManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class DiscoveryStart extends Lambda implements Function0 {
    public final PeerConnection $this;
    public final int $port;

    public DiscoveryStart(PeerConnection session, int port) {
        super(0);
        this.$this = session;
        this.$port = port;
    }

    @Override
    public final Object invoke() {
        $this.attempts = $port;
        // The new manager is stored on the session before setup, so it stays there even if setup
        // below fails and closes it.
        $this.channel = new NsdDiscovery(
                $this.context,
                $this.deviceId,
                new PeersUpdate($this),
                new DiscoveryAction($this),
                new DiscoveryFailedAction($this),
                $this.lenient);
        NsdDiscovery manager = $this.channel;
        String name = $this.deviceName;
        int port = $port;
        String myRole = $this.role;
        Intrinsics.checkNotNullParameter(myRole, "role");
        Intrinsics.checkNotNullParameter(name, "name");
        try {
            WifiManager.MulticastLock ml = manager.wifiManager.createMulticastLock("SelviViaDiscovery");
            // Not reference counted, so a single release frees the lock however many times it was
            // acquired.
            ml.setReferenceCounted(false);
            ml.acquire();
            manager.multicastLock = ml;
            boolean isDst = Intrinsics.areEqual(myRole, "dst");
            boolean isSource = manager.isSource;
            // Examples: role "dst" and not a source registers and then stops; role "dst" and a
            // source registers and browses; any other role that is not a source only browses.
            if (isDst || isSource) {
                manager.server = new UdpResponder(manager.localId, port);
                manager.register(port, name);
            }
            // A receiving device that is not also a source only advertises itself.
            if (isDst) {
                if (!isSource) {
                    return Unit.INSTANCE;
                }
            }
            DiscoveryListener listener = new DiscoveryListener(manager);
            manager.discoveryListener = listener;
            manager.nsdManager.discoverServices(manager.serviceType, 1, listener);
            // The manager's listener runnable is posted on its handler to run 5 seconds later.
            manager.handler.postDelayed(manager.listener, 5000L);
        } catch (Exception e) {
            manager.failureCallback.invoke();
            manager.close();
        }
        return Unit.INSTANCE;
    }
}
