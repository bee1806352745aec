/*
 * Passes a finished peer list to its callback when invoked; LoadPeersTask posts it to the main
 * thread, so the callback runs there.
 */
package app.discovery;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class PeerListCallbackTask extends Lambda implements Function0 {
    public final Function1<List<PeerConnection.PairedPeer>, Unit> callback;
    public final List<PeerConnection.PairedPeer> list;

    public PeerListCallbackTask(Function1<List<PeerConnection.PairedPeer>, Unit> callback, ArrayList<PeerConnection.PairedPeer> list) {
        super(0);
        this.callback = callback;
        this.list = list;
    }

    @Override
    public final Object invoke() {
        // The same list instance built by the worker is passed as it is, with no copy made.
        this.callback.invoke(this.list);
        return Unit.INSTANCE;
    }
}
