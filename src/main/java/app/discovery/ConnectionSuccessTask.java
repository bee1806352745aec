/*
 * Reports a completed connection from a JSON session payload to the manager's listener. The raw
 * payload goes to onSessionState first. Then the "name" and "peerId" fields go to onConnected with
 * `false` as the third argument. Last, the connection_success message is shown through showError.
 */
package app.discovery;

import com.selvivia.dst.R;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ConnectionSuccessTask extends Lambda implements Function0 {
    public final JSONObject data;
    public final PeerConnection manager;

    public ConnectionSuccessTask(PeerConnection manager, JSONObject data) {
        super(0);
        this.manager = manager;
        this.data = data;
    }

    @Override
    public final Object invoke() {
        try {
            PeerConnection peerConnection = this.manager;
            // The raw state is handed over before any field is read, so the listener has it even
            // if a later getString throws.
            peerConnection.listener.onSessionState(this.data);
            JSONObject data = this.data;
            Intrinsics.checkNotNullExpressionValue(data, "data");
            String name = data.getString("name");
            String peer = data.getString("peerId");
            PeerConnection.PeerListener peerListener = peerConnection.listener;
            // The `false` here separates this path from the pairing response, which passes `true`
            // with null name and peer.
            peerListener.onConnected(name, peer, false);
            // showError is the listener's general message channel; here it carries a success
            // string.
            peerListener.showError(R.string.connection_success);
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
