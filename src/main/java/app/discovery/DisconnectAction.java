/*
 * Disconnects the transport and, when a callback is given, collects pending events before running
 * that callback on the main thread.
 */
package app.discovery;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class DisconnectAction extends Lambda implements Function0 {
    public final PeerConnection $this;
    public final Function0<Unit> $next;

    public DisconnectAction(PeerConnection peerConnection, Function0<Unit> callback) {
        super(0);
        this.$this = peerConnection;
        this.$next = callback;
    }

    @Override
    public final Object invoke() {
        PeerConnection session = this.$this;
        // The deadline is cleared before disconnecting, as the failure path in ConnectLoop also
        // does.
        session.deadlineMs = 0L;
        PeerConnection.invokeSimple(session, "transport.disconnect");
        Function0<Unit> callback = this.$next;
        // With a null callback no events are polled and nothing is posted.
        if (callback != null) {
            PeerConnection.pollEvents(session);
            session.postToMain(new InvokeThen(callback));
        }
        return Unit.INSTANCE;
    }
}
