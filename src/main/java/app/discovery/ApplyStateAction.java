package app.discovery;

import e4.a_2;
import f4.i_2;
import org.json.JSONObject;
import x3.d_2;

/**
 * Applies the state on whichever thread runs it. StateListener queues it via postToMain.
 */
public final class ApplyStateAction extends i_2 implements a_2 {
    public final HubActivityBase controller;
    public final JSONObject state;

    @Override
    public Object b() {
        controller.onStateLoaded(state);
        return d_2.a;
    }

    public ApplyStateAction(HubActivityBase controller, JSONObject state) {
        super();
        this.controller = controller;
        this.state = state;
    }
}
