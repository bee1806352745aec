/*
 * Task that reports a control request that got no answer in time, by showing the control-timeout
 * message through the peer connection's listener.
 */
package app.discovery;

import com.selvivia.dst.R;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class ControlTimeoutAction implements Function0 {
    public final PeerConnection controller;
    public final PeerConnection.PendingRequest timeoutPacket;

    @Override
    public Object invoke() {
        PeerConnection.PeerListener peerListener = controller.listener;
        // The captured request must be non-null; a null request throws NullPointerException here,
        // before any message is shown.
        timeoutPacket.getClass();
        // Passes a single null format argument rather than none.
        peerListener.showError(R.string.control_timeout, (String) null);
        return Unit.INSTANCE;
    }

    public ControlTimeoutAction(PeerConnection controller, PeerConnection.PendingRequest timeoutPacket) {
        super();
        this.controller = controller;
        this.timeoutPacket = timeoutPacket;
    }
}
