/*
 * Receives network service discovery callbacks for one NsdDiscovery and moves each onto the main
 * thread through postToMain, so its handlers run there. Found and lost services become
 * ServiceFoundAction and ServiceLostAction. A failure to start or to stop ends in the manager's
 * failureCallback.
 */
package app.discovery;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import kotlin.jvm.internal.Intrinsics;

public final class DiscoveryListener implements NsdManager.DiscoveryListener {
    public final NsdDiscovery manager;

    @Override
    public final void onDiscoveryStopped(String serviceType) {
        Intrinsics.checkNotNullParameter(serviceType, "type");
    }

    public DiscoveryListener(NsdDiscovery manager) {
        this.manager = manager;
    }

    @Override
    public final void onDiscoveryStarted(String serviceType) {
        Intrinsics.checkNotNullParameter(serviceType, "type");
        NsdDiscovery manager = this.manager;
        // A started discovery fires the same discoveredCallback that a successful registration
        // fires.
        manager.postToMain(manager.discoveredCallback);
    }

    @Override
    public final void onServiceFound(NsdServiceInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
        NsdDiscovery manager = this.manager;
        manager.postToMain(new ServiceFoundAction(info, manager));
    }

    @Override
    public final void onServiceLost(NsdServiceInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
        NsdDiscovery manager = this.manager;
        manager.postToMain(new ServiceLostAction(info, manager));
    }

    @Override // android.net.nsd.NsdManager.DiscoveryListener
    public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
        Intrinsics.checkNotNullParameter(serviceType, "type");
        NsdDiscovery manager = this.manager;
        manager.postToMain(new StartDiscoveryFailedAction(manager));
    }

    @Override // android.net.nsd.NsdManager.DiscoveryListener
    public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Intrinsics.checkNotNullParameter(serviceType, "type");
        NsdDiscovery manager = this.manager;
        manager.postToMain(new StopDiscoveryFailedAction(manager));
    }
}
