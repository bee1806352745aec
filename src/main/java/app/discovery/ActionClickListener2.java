/*
 * Turns a dialog button press into an action chosen by the `which` code given at construction.
 * Codes 0 and 1 accept or reject a pairing request through the owning `PairingPrompt`. Any other
 * code treats `first` as the hub activity and `second` as the list of paired peers, then connects
 * to the peer at the clicked index. The objects in `first` and `second` must match the code, or
 * the casts fail with ClassCastException.
 */
package app.discovery;

import android.content.DialogInterface;

import com.selvivia.dst.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

/**
 * One listener class serves several dialogs, so `first` and `second` are typed Object and cast per
 * case.
 */
public final class ActionClickListener2 implements DialogInterface.OnClickListener {
    public final int which;
    public final Object first;
    public final Object second;

    public ActionClickListener2(Object first, Object second, int which) {
        this.which = which;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int index) {
        int which = this.which;
        Object second = this.second;
        Object first = this.first;
        switch (which) {
            // Code 0 is the positive answer: resolveRequest gets true, while code 1 passes false
            // for the same request.
            case 0:
                PairingPrompt owner = (PairingPrompt) first;
                PairingPrompt.PairingRequest request = (PairingPrompt.PairingRequest) second;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                Intrinsics.checkNotNullParameter(request, "$request");
                owner.resolveRequest(request, true);
                break;
            case 1:
                PairingPrompt owner2 = (PairingPrompt) first;
                PairingPrompt.PairingRequest request2 = (PairingPrompt.PairingRequest) second;
                Intrinsics.checkNotNullParameter(owner2, "this$0");
                Intrinsics.checkNotNullParameter(request2, "$request");
                owner2.resolveRequest(request2, false);
                break;
            // Here the click index is a list position, and it must be within `ids`, or get throws
            // IndexOutOfBoundsException.
            default:
                HubActivityBase activity = (HubActivityBase) first;
                List ids = (List) second;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(ids, "$ids");
                // Only the "src" role connects; for any other role the click does nothing and no
                // toast appears.
                if (Intrinsics.areEqual(activity.getRole(), "src")) {
                    // Prefer a discovered peer, then the attached one, then the stored address
                    Iterator<LanPeer> iterator = activity.peers.iterator();
                    LanPeer found = null;
                    while (iterator.hasNext()) {
                        LanPeer peer = iterator.next();
                        // Peers are matched by id alone, so a discovered entry with a newer host
                        // or port wins over the stored one.
                        if (Intrinsics.areEqual(peer.id, ((PeerConnection.PairedPeer) ids.get(index)).id)) {
                            found = peer;
                            break;
                        }
                    }
                    if (found == null) {
                        LanPeer match = null;
                        LanPeer attachedPeer = activity.attachedPeer;
                        if (attachedPeer != null && Intrinsics.areEqual(attachedPeer.id, ((PeerConnection.PairedPeer) ids.get(index)).id)) {
                            match = attachedPeer;
                        }
                        // The stored address is used only when neither a discovered peer nor the
                        // attached peer has that id. It may be null for a peer with no saved
                        // address.
                        found = match == null ? ((PeerConnection.PairedPeer) ids.get(index)).address : match;
                    }
                    // A null result means no route to the peer is known, and the user sees the
                    // connection_failed toast instead.
                    if (found != null) {
                        activity.connectPeer(found);
                    } else {
                        activity.showToast(R.string.connection_failed);
                    }
                }
                break;
        }
    }
}
