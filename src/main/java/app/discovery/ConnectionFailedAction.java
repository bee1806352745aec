/*
 * Task that, when invoked, asks the peer connection's listener to show the connection-failed
 * message with no format arguments.
 */
package app.discovery;

import com.selvivia.dst.R;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class ConnectionFailedAction implements Function0 {
    public final PeerConnection controller;

    @Override
    public Object invoke() {
        controller.listener.showError(R.string.connection_failed);
        return Unit.INSTANCE;
    }

    public ConnectionFailedAction(PeerConnection controller) {
        super();
        this.controller = controller;
    }
}
