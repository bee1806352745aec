/*
 * Shows the pairing_removed message through the owner's listener; ForgetPeerTask posts it to the
 * main thread after a peer's stored data has been removed.
 */
package app.discovery;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class PairingRemovedTask extends Lambda implements Function0 {
    public final PeerConnection owner;

    public PairingRemovedTask(PeerConnection owner) {
        super(0);
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        this.owner.listener.showError(com.selvivia.dst.R.string.pairing_removed);
        return Unit.INSTANCE;
    }
}
