/*
 * Step that answers a pairing prompt. It sends transport.confirm with the connection id and the
 * accept flag through PeerConnection.call, and any failure, checked or not, reaches the caller
 * unchanged.
 */
package app.discovery;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class ConfirmAction implements Function0 {
    public final PeerConnection connection;
    public final String connectionId;
    public final boolean accept;

    @Override
    public final Object invoke() {
        try {
            JSONObject args = new JSONObject().put("connectionId", this.connectionId).put("accept", this.accept);
            this.connection.call("transport.confirm", args);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public ConfirmAction(PeerConnection connection, String connectionId, boolean accept) {
        super();
        this.connection = connection;
        this.connectionId = connectionId;
        this.accept = accept;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
