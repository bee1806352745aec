/*
 * When invoked, stores the given peer list on the PeerConnection's discovered field, replacing the
 * previous list rather than merging into it.
 */
package app.discovery;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** On the executor: keeps the latest discovered peers for ConnectLoop. */
public final class DeviceSyncTask extends Lambda implements Function0 {
    public final PeerConnection connection;
    public final List<LanPeer> peers;

    @Override
    public final Object invoke() {
        this.connection.discovered = this.peers;
        return Unit.INSTANCE;
    }

    /**
     * The 0 passed to Lambda is the arity, matching Function0's argument-free invoke.
     */
    public DeviceSyncTask(PeerConnection connection, List<LanPeer> peers) {
        super(0);
        this.connection = connection;
        this.peers = peers;
    }
}
