/*
 * Task that, when invoked, calls the listener's onDisconnected. PacketHandler implements that by
 * clearing any pairing request and closing its dialog.
 */
package app.discovery;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class DismissPairingAction implements Function0 {
    public final PeerConnection controller;

    @Override
    public Object invoke() {
        controller.listener.onDisconnected();
        return Unit.INSTANCE;
    }

    public DismissPairingAction(PeerConnection controller) {
        super();
        this.controller = controller;
    }
}
