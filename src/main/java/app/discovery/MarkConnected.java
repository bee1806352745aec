package app.discovery;

import e4.Function0;
import f4.Lambda;
import x3.Unit;

/**
 * Posted after connect succeeds, and reports connected with no peer details.
 */
public final class MarkConnected extends Lambda implements Function0 {
    public final PeerConnection this$0;

    public MarkConnected(PeerConnection peerConnection) {
        super();
        this.this$0 = peerConnection;
    }

    @Override
    public final Object invoke() {
        this.this$0.listener.onConnected(null, null, true);
        return Unit.INSTANCE;
    }
}
