/*
 * Receives the result of registering this device's service and posts it to the main thread as a
 * RegistrationSucceededAction or a RegistrationFailedAction. It passes itself along, so those
 * actions can ignore results from a listener the manager no longer holds.
 */
package app.discovery;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import kotlin.jvm.internal.Intrinsics;

public final class NsdRegistrationListener implements NsdManager.RegistrationListener {
    public final NsdDiscovery manager;

    public NsdRegistrationListener(NsdDiscovery manager) {
        this.manager = manager;
    }

    @Override // android.net.nsd.NsdManager.RegistrationListener
    public final void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
        Intrinsics.checkNotNullParameter(info, "info");
        NsdDiscovery manager = this.manager;
        manager.postToMain(new RegistrationFailedAction(manager, this));
    }

    @Override // android.net.nsd.NsdManager.RegistrationListener
    public final void onServiceRegistered(NsdServiceInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
        NsdDiscovery manager = this.manager;
        manager.postToMain(new RegistrationSucceededAction(manager, this));
    }

    @Override // android.net.nsd.NsdManager.RegistrationListener
    public final void onServiceUnregistered(NsdServiceInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
    }

    @Override // android.net.nsd.NsdManager.RegistrationListener
    public final void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
        Intrinsics.checkNotNullParameter(info, "info");
    }
}
