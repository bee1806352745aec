/*
 * Confirm action for removing a pairing: looks up the peer id at the stored list position and
 * queues a `ForgetPeerTask` on the current session.
 */
package app.discovery;

import android.content.DialogInterface;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RemovePairingClickListener implements DialogInterface.OnClickListener {
    public final int position;
    public final HubActivityBase owner;
    public final List ids;

    public RemovePairingClickListener(HubActivityBase owner, List ids, int position) {
        this.owner = owner;
        this.ids = ids;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        HubActivityBase owner = this.owner;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        List ids = this.ids;
        Intrinsics.checkNotNullParameter(ids, "$ids");
        // With no session the confirmation does nothing. The pairing stays, and the user gets no
        // message.
        PeerConnection session = owner.session;
        if (session != null) {
            // The position was captured at long-press time, so `ids` must still be the same list
            // in the same order.
            String peerId = ((PeerConnection.PairedPeer) ids.get(this.position)).id;
            Intrinsics.checkNotNullParameter(peerId, "peerId");
            session.execute(new ForgetPeerTask(session, peerId));
        }
    }
}
