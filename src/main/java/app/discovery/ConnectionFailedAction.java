package app.discovery;

import com.selvivia.dst.R;

import e4.a_2;
import f4.i_2;
import x3.d_2;

/**
 * With PacketHandler as listener, this error also clears pendingRequest and redraws the devices.
 */
public final class ConnectionFailedAction extends i_2 implements a_2 {
    public final PeerConnection controller;

    @Override
    public Object b() {
        controller.listener.showError(R.string.connection_failed);
        return d_2.a;
    }

    public ConnectionFailedAction(PeerConnection controller) {
        super();
        this.controller = controller;
    }
}
