package app.discovery;

import com.selvivia.dst.R;

import e4.a_2;
import f4.i_2;
import x3.d_2;

/**
 * Main-thread step that reports operation_failed to the listener without format arguments.
 * PacketHandler treats it like connection_failed and resets the pending flag.
 */
public final class OperationFailedAction extends i_2 implements a_2 {
    public final PeerConnection connection;

    @Override
    public final Object b() {
        connection.listener.showError(R.string.operation_failed);
        return d_2.a;
    }

    public OperationFailedAction(PeerConnection connection) {
        super();
        this.connection = connection;
    }
}
