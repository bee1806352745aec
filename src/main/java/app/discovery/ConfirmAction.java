package app.discovery;

import org.json.JSONObject;

import e4.a_2;
import f4.i_2;
import x3.d_2;

/**
 * Answers a pairing prompt for connectionId through transport.confirm. A core refusal leaves b()
 * as the IllegalStateException from call.
 */
public final class ConfirmAction extends i_2 implements a_2 {
    public final PeerConnection connection;
    public final String connectionId;
    public final boolean accept;

    @Override
    public final Object b() {
        try {
            JSONObject args = new JSONObject().put("connectionId", this.connectionId).put("accept", this.accept);
            this.connection.call("transport.confirm", args);
            return d_2.a;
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

    /**
     * The generic cast lets checked exceptions escape b() without wrapping.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
