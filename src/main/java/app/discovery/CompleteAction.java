package app.discovery;

import e4.l_2;
import f4.g;
import f4.h_2;
import org.json.JSONObject;
import x3.d_2;

/**
 * Acknowledgement for one received packet. The handled flag from PacketHandler goes with the
 * transfer id, host and payload to PacketReceiveAction.sendAck.
 */
public final class CompleteAction extends g implements l_2 {
    public final PeerConnection controller;
    public final String transferId;
    public final String host;
    public final JSONObject payload;

    @Override
    public Object a(Object argument) {
        boolean ok = (Boolean) argument;
        PacketReceiveAction.sendAck(controller, transferId, host, payload, ok);
        return d_2.a;
    }

    public CompleteAction(PeerConnection peerConnection, String transferId, String host, JSONObject payload) {
        super(1, h_2.a_2.class, "complete", "invoke$complete(Lcom/selvivia/common/LanController;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;Z)V");
        this.controller = peerConnection;
        this.transferId = transferId;
        this.host = host;
        this.payload = payload;
    }
}
