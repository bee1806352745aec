package app.discovery;

import e4.l_2;
import f4.h_2;
import f4.i_2;
import x3.d_2;

/**
 * Sends the user's pairing answer for this invite id over the current session. Does nothing if no
 * session is open.
 */
public final class PairingConfirmAction extends i_2 implements l_2 {
    public final HubActivityBase hub;
    public final String id;

    @Override
    public Object a(Object argument) {
        boolean confirmed = (Boolean) argument;
        PeerConnection session = hub.session;
        if (session != null) {
            String inviteId = id;
            h_2.e(inviteId, "id");
            session.execute(new ConfirmAction(session, inviteId, confirmed));
        }
        return d_2.a;
    }

    public PairingConfirmAction(HubActivityBase hub, String id) {
        super();
        this.hub = hub;
        this.id = id;
    }
}
