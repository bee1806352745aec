/*
 * Receives a new state object and only schedules it for the hub on the main thread. Unlike
 * StateListener, it sends nothing to the peer.
 */
package app.discovery;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONObject;
import kotlin.Unit;

public final class StateUpdateAction implements Function1<JSONObject, Unit> {
    public final HubActivityBase controller;

    @Override
    public Unit invoke(JSONObject argument) {
        JSONObject state = (JSONObject) argument;
        // A null state throws before anything is posted.
        Intrinsics.checkNotNullParameter(state, "state");
        HubActivityBase controller = this.controller;
        // Posts through mainHandler instead of applying the state on the calling thread.
        controller.postToMain(new ApplyStateAction(controller, state));
        return Unit.INSTANCE;
    }

    public StateUpdateAction(HubActivityBase controller) {
        super();
        this.controller = controller;
    }
}
