/*
 * Task run when the peer connection ends. It tells the listener that no peer is connected and
 * refreshes discovery if a discovery channel exists. It then shows one message chosen from the
 * disconnect reason, followed by the pending-failed message when pendingFailed is true.
 */
package app.discovery;

import com.selvivia.dst.R;

import kotlin.jvm.functions.Function0;
import java.util.Iterator;
import java.util.List;
import kotlin.Unit;

public final class DisconnectedAction implements Function0 {
    /**
     * Requests still outstanding when the connection ended; invoke only walks over them.
     */
    public final List<PeerConnection.PendingRequest> pendingRequests;
    public final PeerConnection controller;
    public final boolean wasConnecting;
    public final String reason;
    public final boolean pendingFailed;

    @Override
    public Object invoke() {
        // Each element is touched with getClass, so a null entry throws NullPointerException
        // before anything is reported.
        Iterator<PeerConnection.PendingRequest> it = pendingRequests.iterator();
        while (it.hasNext()) {
            PeerConnection.PendingRequest data = it.next();
            data.getClass();
        }
        PeerConnection peer = controller;
        boolean connecting = wasConnecting;
        // A null name and id report that no peer is attached, and wasConnecting decides whether
        // the listener shows a connection attempt or the idle state. With PacketHandler as the
        // listener, a null name also cancels both transfer managers and drops the saved session
        // state.
        peer.listener.onConnected(null, null, connecting);
        NsdDiscovery nsdDiscovery = peer.channel;
        if (nsdDiscovery != null) {
            nsdDiscovery.refresh();
        }
        int messageRes;
        // A null reason becomes the empty string, which falls to the default. For example,
        // "PAIRING_TIMEOUT" selects pairing_timeout, while an unknown code such as "X" or a null
        // reason gives connection_failed.
        switch (reason != null ? reason : "") {
            case "PAIRING_REJECTED":
                messageRes = R.string.pairing_rejected;
                break;
            case "PAIRING_TIMEOUT":
                messageRes = R.string.pairing_timeout;
                break;
            case "CERTIFICATE_CHANGED":
                messageRes = R.string.certificate_changed;
                break;
            case "REPLACED_BY_NEW_CONNECTION":
                messageRes = R.string.connection_replaced;
                break;
            case "LOCAL_DISCONNECT":
                messageRes = R.string.disconnected;
                break;
            default:
                messageRes = R.string.connection_failed;
                break;
        }
        PeerConnection.PeerListener peerListener = peer.listener;
        peerListener.showError(messageRes);
        // The reason message is always shown first, so one disconnect can produce two messages.
        if (pendingFailed) {
            peerListener.showError(R.string.pending_failed);
        }
        return Unit.INSTANCE;
    }

    public DisconnectedAction(List<PeerConnection.PendingRequest> pendingRequests, PeerConnection peerConnection, boolean wasConnecting, String reason, boolean pendingFailed) {
        super();
        this.pendingRequests = pendingRequests;
        this.controller = peerConnection;
        this.wasConnecting = wasConnecting;
        this.reason = reason;
        this.pendingFailed = pendingFailed;
    }
}
