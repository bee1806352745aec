/*
 * Delivers a connection response to the manager's listener as a no-argument Kotlin function. When
 * the `success` flag is set, it first reports the connection with no name or peer and `true` as
 * the third argument. It then always forwards the "connectionId", "name" and "code" fields of
 * `data` as a pairing request.
 */
package app.discovery;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ConnectionResponseTask extends Lambda implements Function0 {
    public final PeerConnection manager;
    public final boolean success;
    public final JSONObject data;

    public ConnectionResponseTask(boolean success, PeerConnection manager, JSONObject data) {
        super(0);
        this.success = success;
        this.manager = manager;
        this.data = data;
    }

    @Override
    public final Object invoke() {
        try {
            boolean success = this.success;
            PeerConnection manager = this.manager;
            if (success) {
                // This call comes before the JSON fields are read, so a response without those
                // fields still reports the connection before it fails.
                manager.listener.onConnected(null, null, true);
            }
            PeerConnection.PeerListener peerListener = manager.listener;
            JSONObject data = this.data;
            // getString throws JSONException if the key is missing. The catch below rethrows it
            // unchecked, so onPairingRequest is never called with partial data.
            String connectionId = data.getString("connectionId");
            Intrinsics.checkNotNullExpressionValue(connectionId, "data.getString(\"connectionId\")");
            String name = data.getString("name");
            Intrinsics.checkNotNullExpressionValue(name, "data.getString(\"name\")");
            String code = data.getString("code");
            Intrinsics.checkNotNullExpressionValue(code, "data.getString(\"code\")");
            peerListener.onPairingRequest(connectionId, name, code);
            return Unit.INSTANCE;
        } catch (JSONException e) {
            // sneakyThrow never returns; the `throw` only satisfies the compiler's need for a
            // return or throw on this path.
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
