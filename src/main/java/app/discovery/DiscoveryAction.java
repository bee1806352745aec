/*
 * Kotlin callback that tells the connection's listener which role started: discovery_started when
 * role equals "src", otherwise receiver_started, also when role is null.
 */
package app.discovery;

import com.selvivia.dst.R;

public final class DiscoveryAction implements kotlin.jvm.functions.Function0 {
    public final PeerConnection owner;

    @Override
    public final Object invoke() {
        PeerConnection peerConnection = this.owner;
        peerConnection.listener.showError(kotlin.jvm.internal.Intrinsics.areEqual(peerConnection.role, "src") ? R.string.discovery_started : R.string.receiver_started);
        return kotlin.Unit.INSTANCE;
    }

    public DiscoveryAction(PeerConnection peerConnection) {
        super();
        this.owner = peerConnection;
    }
}
