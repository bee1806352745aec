/*
 * Reports a successful connection to the session's listener; ConnectLoop posts it after connect()
 * returns without throwing.
 */
package app.discovery;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class MarkConnected extends Lambda implements Function0 {
    public final PeerConnection this$0;

    public MarkConnected(PeerConnection peerConnection) {
        super(0);
        this.this$0 = peerConnection;
    }

    @Override
    public final Object invoke() {
        this.this$0.listener.onConnected(null, null, true);
        return Unit.INSTANCE;
    }
}
