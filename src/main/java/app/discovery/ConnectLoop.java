/*
 * Connects to a chosen peer, preferring the live discovered entry and falling back to a stored
 * one, then posts success or failure to the main thread. Along the way it writes deadlineMs and
 * targetPeer on the shared PeerConnection.
 */
package app.discovery;

import android.os.SystemClock;

import java.util.Iterator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class ConnectLoop extends Lambda implements Function0 {
    public final PeerConnection $this;
    public final LanPeer $target;

    public ConnectLoop(PeerConnection peerConnection, LanPeer lanPeer) {
        super(0);
        this.$this = peerConnection;
        this.$target = lanPeer;
    }

    @Override
    public final Object invoke() {
        PeerConnection peerConnection = this.$this;
        // Linear search of the discovered peers by id; candidate ends as null when nothing
        // matches, which includes an empty list.
        Iterator<?> iterator = peerConnection.discovered.iterator();
        LanPeer candidate;
        do {
            if (!iterator.hasNext()) {
                candidate = null;
                break;
            }
            candidate = (LanPeer) iterator.next();
        } while (!Intrinsics.areEqual(candidate.id, this.$target.id));
        LanPeer found = candidate;
        // The deadline is cleared for every attempt and set again below only for a stored peer.
        peerConnection.deadlineMs = 0L;
        LanPeer target;
        if (found == null) {
            LanPeer peer = PeerConnection.loadPeer(peerConnection, this.$target.id, this.$target.name);
            // A stored peer is used with its port replaced by 49628; when no peer is stored,
            // target stays null.
            target = peer != null ? LanPeer.withPort(peer, 49628) : null;
        } else {
            target = found;
        }
        if (target == null) {
            // With neither a live nor a stored peer, the no-argument form of PeersUpdate refreshes
            // discovery and reports a failed connection.
            peerConnection.postToMain(new PeersUpdate(peerConnection));
            return Unit.INSTANCE;
        }
        // A peer that was not discovered yet gets a grace period to show up.
        if (found == null) {
            peerConnection.deadlineMs = SystemClock.elapsedRealtime() + 5000;
        }
        try {
            peerConnection.connect(target);
            peerConnection.postToMain(new MarkConnected(peerConnection));
        } catch (Exception e) {
            // On any failure the deadline and the target are cleared before the failure is
            // reported.
            peerConnection.deadlineMs = 0L;
            peerConnection.targetPeer = null;
            peerConnection.postToMain(new ReconnectFailure(peerConnection));
        }
        return Unit.INSTANCE;
    }
}
