/*
 * Reports a failed connection on the main thread: it marks the listener as disconnected, then
 * shows connection_failed with no format arguments. ConnectLoop posts it after connect() throws.
 */
package app.discovery;

import com.selvivia.dst.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class ReconnectFailure extends Lambda implements Function0 {
    public final PeerConnection this$0;

    public ReconnectFailure(PeerConnection session) {
        super(0);
        this.this$0 = session;
    }

    @Override
    public final Object invoke() {
        PeerConnection peer = this.this$0;
        peer.listener.onConnected(null, null, false);
        String[] noFormatArgs = {};
        peer.listener.showError(R.string.connection_failed, noFormatArgs);
        return Unit.INSTANCE;
    }
}
