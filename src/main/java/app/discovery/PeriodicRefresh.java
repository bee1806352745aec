/*
 * Runs every 5 seconds on the manager's handler to retry resolving each pending candidate and,
 * every fourth round, to requeue all known services. Once the manager is closed it returns without
 * rescheduling.
 */
package app.discovery;

import android.net.nsd.NsdServiceInfo;

import java.util.Collection;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class PeriodicRefresh implements Runnable {
    public final NsdDiscovery this$0;

    public PeriodicRefresh(NsdDiscovery manager) {
        this.this$0 = manager;
    }

    @Override
    public final void run() {
        NsdDiscovery owner = this.this$0;
        if (owner.closed) {
            return;
        }
        Collection<NsdDiscovery.Candidate> candidatesValues = owner.candidates.values();
        Intrinsics.checkNotNullExpressionValue(candidatesValues, "candidates.values");
        // Copied to a list first, so the loop is not affected if startResolve changes the
        // candidates map.
        List<NsdDiscovery.Candidate> candidates = CollectionsKt.toList(candidatesValues);
        for (NsdDiscovery.Candidate it : candidates) {
            Intrinsics.checkNotNullExpressionValue(it, "it");
            owner.startResolve(it);
        }
        // Every fourth round the known services are queued again.
        int i = owner.port + 1;
        // The port field serves as the round counter here; at 5 seconds per round, rounds 4, 8 and
        // 12 come every 20 seconds.
        owner.port = i;
        if (i % 4 == 0) {
            Collection<NsdServiceInfo> servicesValues = owner.services.values();
            Intrinsics.checkNotNullExpressionValue(servicesValues, "services.values");
            List<NsdServiceInfo> services = CollectionsKt.toList(servicesValues);
            for (NsdServiceInfo it2 : services) {
                Intrinsics.checkNotNullExpressionValue(it2, "it");
                owner.enqueue(it2);
            }
        }
        // Reposting itself keeps the cycle going; the closed check above is the only exit.
        owner.handler.postDelayed(this, 5000L);
    }
}
