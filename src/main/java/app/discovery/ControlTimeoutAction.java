package app.discovery;

import com.selvivia.dst.R;

import e4.a_2;
import f4.i_2;
import x3.d_2;

/**
 * Shows the control timeout message when a pending request times out.
 */
public final class ControlTimeoutAction extends i_2 implements a_2 {
    public final PeerConnection controller;
    public final PeerConnection.PendingRequest timeoutPacket;

    @Override
    public Object b() {
        PeerConnection.PeerListener peerListener = controller.listener;
        timeoutPacket.getClass();
        // The cast selects one null vararg, so args is {null} rather than empty.
        peerListener.showError(R.string.control_timeout, (String) null);
        return d_2.a;
    }

    public ControlTimeoutAction(PeerConnection controller, PeerConnection.PendingRequest timeoutPacket) {
        super();
        this.controller = controller;
        this.timeoutPacket = timeoutPacket;
    }
}
