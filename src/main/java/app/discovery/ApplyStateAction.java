/*
 * Deferred task that passes its captured state object to the hub's onStateLoaded when invoked.
 * StateListener and StateUpdateAction post it through postToMain.
 */
package app.discovery;

import kotlin.jvm.functions.Function0;
import org.json.JSONObject;
import kotlin.Unit;

public final class ApplyStateAction implements Function0 {
    public final HubActivityBase controller;
    public final JSONObject state;

    @Override
    public Object invoke() {
        controller.onStateLoaded(state);
        return Unit.INSTANCE;
    }

    public ApplyStateAction(HubActivityBase controller, JSONObject state) {
        super();
        this.controller = controller;
        this.state = state;
    }
}
