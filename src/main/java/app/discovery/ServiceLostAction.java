/*
 * Removes every trace of a lost service on the main thread, then hands the peer store's updated
 * list to peersCallback.
 */
package app.discovery;

import android.net.nsd.NsdServiceInfo;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import app.peers.PeerStore;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class ServiceLostAction extends Lambda implements Function0 {
    public final NsdDiscovery this$0;
    public final NsdServiceInfo $info;

    public ServiceLostAction(NsdServiceInfo info, NsdDiscovery owner) {
        super(0);
        this.this$0 = owner;
        this.$info = info;
    }

    @Override
    public final Object invoke() {
        NsdDiscovery owner = this.this$0;
        AbstractMap services = owner.services;
        NsdServiceInfo info = this.$info;
        // The service name is the key in the services and candidates maps, in the pending queue
        // and in the peer store.
        services.remove(info.getServiceName());
        owner.candidates.remove(info.getServiceName());
        ArrayDeque<NsdServiceInfo> queue = owner.pendingQueue;
        Intrinsics.checkNotNullParameter(queue, "<this>");
        // Removes every queued entry with that name, not just the first, using the iterator's own
        // remove to avoid a ConcurrentModificationException.
        Iterator<NsdServiceInfo> iterator = queue.iterator();
        while (iterator.hasNext()) {
            NsdServiceInfo next = iterator.next();
            if (Intrinsics.areEqual(next.getServiceName(), info.getServiceName())) {
                iterator.remove();
            }
        }
        PeerStore peerStore = owner.peerStore;
        String name = info.getServiceName();
        Intrinsics.checkNotNullExpressionValue(name, "info.serviceName");
        ((LinkedHashMap) peerStore.map).remove(name);
        // The snapshot is taken after the removal, so the callback receives a list without the
        // lost service.
        List snapshot = peerStore.peers();
        owner.peersCallback.invoke(snapshot);
        return Unit.INSTANCE;
    }
}
