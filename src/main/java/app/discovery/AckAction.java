/*
 * Main-thread step run when an ack arrives for a pending request. It shows control_failed through
 * the listener only when the peer reported the request as not applied. A successful ack shows
 * nothing.
 */
package app.discovery;

import com.selvivia.dst.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AckAction implements Function0 {
    public final PeerConnection.PendingRequest request;
    public final boolean ok;
    public final PeerConnection connection;

    @Override
    public final Object invoke() {
        if (!this.ok) {
            this.connection.listener.onState(R.string.control_failed, new String[]{null});
        }
        return Unit.INSTANCE;
    }

    public AckAction(PeerConnection.PendingRequest request, boolean ok, PeerConnection connection) {
        super();
        this.request = request;
        this.ok = ok;
        this.connection = connection;
    }
}
