package app.discovery;

import e4.l_2;
import f4.h_2;
import f4.i_2;
import mirror.decode.ClearCommand;
import org.json.JSONObject;
import x3.d_2;

public final class StateUpdateAction extends i_2 implements l_2 {
    public final HubActivityBase controller;

    @Override
    public Object a(Object argument) {
        JSONObject state = (JSONObject) argument;
        h_2.e(state, "state");
        HubActivityBase controller = this.controller;
        // Posts through mainHandler instead of running ClearCommand on the calling thread.
        controller.mainHandler.post(new ClearCommand(controller, state, 15));
        return d_2.a;
    }

    public StateUpdateAction(HubActivityBase controller) {
        super();
        this.controller = controller;
    }
}
