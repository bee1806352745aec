package app.discovery;

import e4.a_2;
import f4.i_2;
import x3.d_2;

/**
 * Forwards a disconnect notice to the connection's listener.
 */
public final class DismissPairingAction extends i_2 implements a_2 {
    public final PeerConnection controller;

    @Override
    public Object b() {
        controller.listener.onDisconnected();
        return d_2.a;
    }

    public DismissPairingAction(PeerConnection controller) {
        super();
        this.controller = controller;
    }
}
