/*
 * Main-thread step that reports discovery_failed to the connection's listener with no format
 * arguments. onState hands this straight to showError.
 */
package app.discovery;

import com.selvivia.dst.R;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class DiscoveryFailedAction implements Function0 {
    public final PeerConnection connection;

    @Override
    public final Object invoke() {
        connection.listener.onState(R.string.discovery_failed);
        return Unit.INSTANCE;
    }

    public DiscoveryFailedAction(PeerConnection connection) {
        super();
        this.connection = connection;
    }
}
