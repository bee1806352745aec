/*
 * Serves as two callbacks for a PeerConnection. With a peer list, it forwards the list to the
 * listener and starts a DeviceSyncTask for it. With no argument, it reports a failed connection.
 */
package app.discovery;

import com.selvivia.dst.R;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class PeersUpdate extends Lambda implements Function1, Function0 {
    public final PeerConnection $this;

    @Override
    public Object invoke(Object obj) {
        List list = (List) obj;
        Intrinsics.checkNotNullParameter(list, "peers");
        PeerConnection peerConnection = $this;
        peerConnection.listener.onDiscovered(list);
        // The sync is started through execute, after the listener has seen the list.
        peerConnection.execute(new DeviceSyncTask(peerConnection, list));
        return Unit.INSTANCE;
    }

    public PeersUpdate(PeerConnection peerConnection) {
        super(1);
        $this = peerConnection;
    }

    @Override
    public Object invoke() {
        PeerConnection connection = $this;
        NsdDiscovery discovery = connection.channel;
        if (discovery != null) {
            // Discovery is refreshed only when a channel exists; the failure is reported either
            // way.
            discovery.refresh();
        }
        connection.listener.onConnected(null, null, false);
        connection.listener.showError(R.string.connection_failed);
        return Unit.INSTANCE;
    }
}
