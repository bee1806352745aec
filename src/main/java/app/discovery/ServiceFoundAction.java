/*
 * Records a found service on the main thread and queues it for resolution. It keeps only services
 * of the manager's own type and at most 128 distinct names.
 */
package app.discovery;

import android.net.nsd.NsdServiceInfo;

import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import kotlin.Unit;

public final class ServiceFoundAction extends Lambda implements Function0 {
    public final NsdServiceInfo info;
    public final NsdDiscovery owner;

    public ServiceFoundAction(NsdServiceInfo info, NsdDiscovery owner) {
        super(0);
        this.info = info;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        String serviceType = this.info.getServiceType();
        Intrinsics.checkNotNullExpressionValue(serviceType, "info.serviceType");
        // Both types go through the same trimEnd('.') call before comparing, so only services of this
        // manager's type are kept.
        String s1 = StringsKt.trimEnd(serviceType, '.');
        NsdDiscovery discovery = this.owner;
        if (Intrinsics.areEqual(s1, StringsKt.trimEnd(discovery.serviceType, '.'))) {
            LinkedHashMap map = discovery.services;
            // Known services are always updated; new ones only while fewer than 128 are tracked.
            if (map.containsKey(this.info.getServiceName()) || map.size() < 128) {
                // The check compares identity, not equality: a new info object for the same name
                // counts as changed and drops its old candidate, so the service is resolved
                // afresh. An unseen name also counts as changed.
                boolean changed = map.get(this.info.getServiceName()) != this.info;
                if (changed) {
                    discovery.candidates.remove(this.info.getServiceName());
                }
                String name = this.info.getServiceName();
                Intrinsics.checkNotNullExpressionValue(name, "info.serviceName");
                map.put(name, this.info);
                // Queued even when the entry is unchanged.
                discovery.enqueue(this.info);
            }
        }
        return Unit.INSTANCE;
    }
}
