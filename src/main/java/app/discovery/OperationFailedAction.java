package app.discovery;

import com.selvivia.dst.R;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

/**
 * Main-thread step that reports operation_failed to the listener without format arguments.
 * PacketHandler treats it like connection_failed and resets the pending flag.
 */
public final class OperationFailedAction implements Function0 {
    public final PeerConnection connection;

    @Override
    public final Object invoke() {
        connection.listener.showError(R.string.operation_failed);
        return Unit.INSTANCE;
    }

    public OperationFailedAction(PeerConnection connection) {
        super();
        this.connection = connection;
    }
}
