/*
 * Callback that finishes handling one received packet. It takes the handler's Boolean result and
 * passes it to PacketReceiveAction.sendAck, along with the transfer id, host and payload captured
 * at construction.
 */
package app.discovery;

import kotlin.jvm.functions.Function1;
import org.json.JSONObject;
import kotlin.Unit;

public final class CompleteAction implements Function1 {
    public final PeerConnection controller;
    public final String transferId;
    public final String host;
    public final JSONObject payload;

    @Override
    public Object invoke(Object argument) {
        // The argument must be a Boolean; null or any other type throws when it is cast or
        // unboxed.
        boolean ok = (Boolean) argument;
        PacketReceiveAction.sendAck(controller, transferId, host, payload, ok);
        return Unit.INSTANCE;
    }

    public CompleteAction(PeerConnection peerConnection, String transferId, String host, JSONObject payload) {
        this.controller = peerConnection;
        this.transferId = transferId;
        this.host = host;
        this.payload = payload;
    }
}
