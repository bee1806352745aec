/*
 * Main-thread step that finishes a received command packet. It drops the packet if the session or
 * connection changed since it was queued, and it acks refused or unusable packets. Otherwise it
 * hands the packet to the listener together with a CompleteAction. sendAck queues the ack on the
 * worker executor and shows control_rejected on the spot when the packet was not applied.
 */
package app.discovery;

import com.selvivia.dst.R;

import java.util.Objects;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PacketReceiveAction implements Function0 {
    public final String sessionId;
    public final PeerConnection connection;
    public final String connectionId;
    public final boolean accepted;
    public final JSONObject response;
    public final JSONObject packet;

    public PacketReceiveAction(String sessionId, PeerConnection connection, String connectionId, boolean accepted, JSONObject response, JSONObject packet) {
        super();
        this.sessionId = sessionId;
        this.connection = connection;
        this.connectionId = connectionId;
        this.accepted = accepted;
        this.response = response;
        this.packet = packet;
    }

    /** Acknowledges the packet on the worker thread; a rejection is also shown to the user. */
    public static final void sendAck(final PeerConnection connection, final String sessionId, final String connectionId, final JSONObject packet, final boolean applied) {
        final class AckSender implements Function0 {
            @Override
            public final Object invoke() {
                try {
                    // Checked again on the worker thread because the session may end between
                    // queueing and running. A stale ack is dropped rather than sent on a newer
                    // connection.
                    if (Objects.equals(sessionId, connection.sessionId) && Objects.equals(connectionId, connection.connectionId)) {
                        PeerConnection target = connection;
                        JSONObject ack = new JSONObject().put("kind", "ack").put("requestId", packet.getString("requestId")).put("sessionId", sessionId).put("ok", applied);
                        PeerConnection.sendPacket(target, ack);
                    }
                    return Unit.INSTANCE;
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
        // The ack is queued before any rejection is shown, and execute drops it if the connection
        // has already been closed.
        connection.execute(new AckSender());
        if (applied) {
            return;
        }
        String[] noArgs = new String[0];
        connection.listener.onState(R.string.control_rejected, noArgs);
    }

    @Override
    public final Object invoke() {
        // The ids were captured when the packet was handled on the polling side. A mismatch means
        // the link changed meanwhile, so nothing is acked or shown.
        if (!Objects.equals(this.sessionId, this.connection.sessionId) || !Objects.equals(this.connectionId, this.connection.connectionId)) {
            return Unit.INSTANCE;
        }
        try {
            if (!this.accepted) {
                sendAck(this.connection, this.sessionId, this.connectionId, this.packet, false);
            } else if (!this.response.getJSONObject("data").getBoolean("accepted")) {
                sendAck(this.connection, this.sessionId, this.connectionId, this.packet, true);
            } else {
                PeerConnection.PeerListener peerListener = this.connection.listener;
                JSONObject packet = this.packet;
                peerListener.onControl(packet, new CompleteAction(this.connection, this.sessionId, this.connectionId, this.packet));
            }
        } catch (Exception e) {
            // Any exception, such as a missing data field or a listener error, is acked as not
            // applied and shown as control_rejected.
            sendAck(this.connection, this.sessionId, this.connectionId, this.packet, false);
        }
        return Unit.INSTANCE;
    }
}
