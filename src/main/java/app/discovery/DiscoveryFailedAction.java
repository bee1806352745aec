package app.discovery;

import com.selvivia.dst.R;

import e4.a_2;
import f4.i_2;
import x3.d_2;

/**
 * Main-thread step that reports discovery_failed to the listener without format arguments.
 */
public final class DiscoveryFailedAction extends i_2 implements a_2 {
    public final PeerConnection connection;

    @Override
    public final Object b() {
        connection.listener.onState(R.string.discovery_failed);
        return d_2.a;
    }

    public DiscoveryFailedAction(PeerConnection connection) {
        super();
        this.connection = connection;
    }
}
