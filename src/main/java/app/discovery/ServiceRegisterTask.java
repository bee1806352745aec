/*
 * Runs on the main thread with the result of a `UdpResponder` health probe and keeps network
 * service registration in line with it. Results from a responder that is no longer current are
 * ignored. If the probe failed, the responder is replaced by a new one on the same advertised
 * port, and the service is registered again. If it passed and nothing is registered yet, the
 * service is registered.
 */
package app.discovery;

import android.net.nsd.NsdManager;

import java.net.SocketException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ServiceRegisterTask extends Lambda implements Function0 {
    public final NsdDiscovery service;
    public final UdpResponder socket;
    /**
     * Holds the probe result from UdpResponder.start: true means the responder answered correctly.
     */
    public final boolean restart;

    public ServiceRegisterTask(NsdDiscovery service, UdpResponder socket, boolean restart) {
        super(0);
        this.service = service;
        this.socket = socket;
        this.restart = restart;
    }

    @Override
    public final Object invoke() {
        NsdDiscovery serviceInstance = service;
        // Cleared before the stale check, so a new start is allowed even when this result is
        // discarded.
        serviceInstance.serverStarting = false;
        // A result for a responder that has already been replaced is dropped, so an old probe
        // cannot close the current one.
        if (serviceInstance.server == this.socket) {
            if (!restart) {
                try {
                    // The new responder keeps the advertised port but binds a new local socket. If
                    // creating it fails, the failure callback fires and the old responder stays in
                    // place.
                    serviceInstance.server = new UdpResponder(serviceInstance.localId, this.socket.port);
                } catch (SocketException e) {
                    serviceInstance.failureCallback.invoke();
                    return Unit.INSTANCE;
                }
                // The old responder is closed only after its replacement exists, so the server
                // field never points at a closed responder.
                this.socket.close();
                String name = serviceInstance.localName;
                Intrinsics.checkNotNullParameter(name, "name");
                // After the discovery has been closed, the responder is still replaced but nothing
                // is registered.
                if (!serviceInstance.closed) {
                    NsdManager.RegistrationListener listener = serviceInstance.registrationListener;
                    if (listener != null) {
                        try {
                            // A stale or already-removed registration may make unregisterService
                            // throw, so the error is ignored and a fresh registration follows.
                            serviceInstance.nsdManager.unregisterService(listener);
                        } catch (RuntimeException ignored) {
                            // Ignore
                        }
                    }
                    serviceInstance.register(this.socket.port, name);
                }
            } else if (serviceInstance.registrationListener == null) {
                String localName = serviceInstance.localName;
                serviceInstance.register(this.socket.port, localName);
            }
        }
        return Unit.INSTANCE;
    }
}
