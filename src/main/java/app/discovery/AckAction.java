package app.discovery;

import com.selvivia.dst.R;

import e4.a_2;
import f4.i_2;
import x3.d_2;

/**
 * Main-thread step for an ack from the peer. Only a rejection reaches the listener, as
 * control_failed with a single null format argument.
 */
public final class AckAction extends i_2 implements a_2 {
    public final PeerConnection.PendingRequest request;
    public final boolean ok;
    public final PeerConnection connection;

    @Override
    public final Object b() {
        if (!this.ok) {
            this.connection.listener.onState(R.string.control_failed, new String[]{null});
        }
        return d_2.a;
    }

    public AckAction(PeerConnection.PendingRequest request, boolean ok, PeerConnection connection) {
        super();
        this.request = request;
        this.ok = ok;
        this.connection = connection;
    }
}
