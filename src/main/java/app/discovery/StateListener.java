/*
 * Receives a new state object. When a session exists it sends a copy to the peer, and in every
 * case it posts the original to the main thread for the hub to apply.
 */
package app.discovery;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.Unit;

public final class StateListener implements Function1<JSONObject, Unit> {
    public final HubActivityBase controller;

    @Override
    public Unit invoke(JSONObject argument) {
        try {
            JSONObject state = (JSONObject) argument;
            Intrinsics.checkNotNullParameter(state, "state");
            HubActivityBase controller = this.controller;
            PeerConnection peer = controller.session;
            if (peer != null) {
                // Send the state to the peer without the local uri.
                JSONObject stripped = new JSONObject(state.toString());
                // The removal acts on a copy rebuilt from the serialised text, so the state posted
                // below still keeps its uri.
                stripped.remove("uri");
                // The state must contain sessionId. Otherwise getString throws JSONException,
                // rethrow passes it on unchecked, and the local update is skipped.
                String sessionId = stripped.getString("sessionId");
                peer.execute(new FileStatusNotifier(peer, sessionId, stripped));
            }
            controller.postToMain(new ApplyStateAction(controller, state));
            return Unit.INSTANCE;
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public StateListener(HubActivityBase controller) {
        super();
        this.controller = controller;
    }

    // Rethrows a checked exception unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave methods that do not declare it; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
