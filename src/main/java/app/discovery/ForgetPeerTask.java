/*
 * Unpairs a peer on the manager's worker. It sends "transport.forget" with the peer id, then
 * deletes the peer's stored name and address. Finally it posts a pairing_removed notice to the
 * main thread. Each step runs only if the one before it did not throw.
 */
package app.discovery;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ForgetPeerTask extends Lambda implements Function0 {
    public final String peerId;
    public final PeerConnection manager;

    public ForgetPeerTask(PeerConnection manager, String peerId) {
        super(0);
        this.manager = manager;
        this.peerId = peerId;
    }

    @Override
    public final Object invoke() {
        try {
            JSONObject forgetObj = new JSONObject().put("peerId", this.peerId);
            Intrinsics.checkNotNullExpressionValue(forgetObj, "JSONObject().put(\"peerId\", peerId)");
            // The remote forget runs first. If it throws, the stored name and address are kept and
            // no notice is posted.
            manager.call2("transport.forget", forgetObj);
            // Names are stored under the bare peer id, as LoadPeersTask reads them.
            manager.pairedNamesPrefs.edit().remove(peerId).apply();
            // An address is stored as two keys, "<id>.host" and "<id>.port". Both are removed in
            // one edit so no half address is left behind.
            manager.pairedAddressesPrefs.edit().remove(peerId + ".host").remove(peerId + ".port").apply();
            manager.postToMain(new PairingRemovedTask(manager));
            return Unit.INSTANCE;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
