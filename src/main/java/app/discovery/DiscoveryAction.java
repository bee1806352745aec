package app.discovery;

import com.selvivia.dst.R;

public final class DiscoveryAction extends f4.i_2 implements e4.a_2 {
    public final PeerConnection owner;

    @Override
    public final Object b() {
        PeerConnection peerConnection = this.owner;
        // Only the "src" role shows discovery_started; any other role, including null, shows
        // receiver_started.
        peerConnection.listener.showMessage(f4.h_2.a(peerConnection.role, "src") ? R.string.discovery_started : R.string.receiver_started);
        return x3.d_2.a;
    }

    public DiscoveryAction(PeerConnection peerConnection) {
        super();
        this.owner = peerConnection;
    }
}
