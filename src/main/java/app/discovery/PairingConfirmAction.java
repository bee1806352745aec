/*
 * Callback given to the pairing prompt. It turns the user's Boolean answer into a ConfirmAction
 * for the stored invite id and runs it on the hub's current session. When no session exists, the
 * answer is dropped.
 */
package app.discovery;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class PairingConfirmAction implements Function1 {
    public final HubActivityBase hub;
    public final String id;

    @Override
    public Object invoke(Object argument) {
        boolean confirmed = (Boolean) argument;
        PeerConnection session = hub.session;
        if (session != null) {
            String inviteId = id;
            // The id must be non-null; a null id throws before anything is sent.
            Intrinsics.checkNotNullParameter(inviteId, "id");
            session.execute(new ConfirmAction(session, inviteId, confirmed));
        }
        return Unit.INSTANCE;
    }

    public PairingConfirmAction(HubActivityBase hub, String id) {
        super();
        this.hub = hub;
        this.id = id;
    }
}
