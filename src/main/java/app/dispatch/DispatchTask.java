package app.dispatch;

import app.core.CoreClient;

import app.discovery.HubActivityBase;

import org.json.JSONObject;

/**
 * One Runnable shared by the call sites that hand over three values. kind picks the action and
 * each value is cast to whatever that case expects.
 */
public final class DispatchTask implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    /**
     * Core bootstrap for the hub, run on its worker: starts the core with the device id and name,
     * hands the client to the hub and posts CoreReadyAction, or the action for the failure.
     */
    private final void startCore() {
        HubActivityBase hub = (HubActivityBase) this.first;
        String id = (String) this.second;
        String name = (String) this.third;
        try {
            CoreClient client = new CoreClient();
            JSONObject args = new JSONObject();
            args.put("id", id);
            args.put("name", name);
            JSONObject response = client.request("core.start", args);
            if (!response.optBoolean("ok")) {
                JSONObject error = response.optJSONObject("error");
                // A core that refuses this app's signature gets its own message.
                if (error != null && "SIGNATURE_REJECTED".equals(error.optString("code"))) {
                    hub.postToMain(new HubActivityBase.SignatureRejectedAction(hub));
                } else {
                    hub.postToMain(new HubActivityBase.CoreStartFailedAction(hub));
                }
                client.close();
                return;
            }
            hub.coreClient = client;
            JSONObject data = response.optJSONObject("data");
            String info = data != null ? data.optString("version") : "";
            hub.postToMain(new HubActivityBase.CoreReadyAction(hub, info, id, name, client));
        } catch (Exception exception) {
            hub.postToMain(new HubActivityBase.CoreErrorAction(hub));
        }
    }

    /**
     * Kind 10, on the hub's worker after the menu closed the link: the link's own clean-up was
     * queued on the same worker before this, so the splash opens once it is done.
     */
    private final void runMenuAction() {
        HubActivityBase hub = (HubActivityBase) this.second;
        hub.postToMain((kotlin.jvm.functions.Function0<kotlin.Unit>) this.third);
    }

    /** Kind 12, on DlnaController's executor: starts the DLNA renderer with its name and uuid. */
    private final void startDlna() {
        com.selvivia.dst.DlnaNative dlna = (com.selvivia.dst.DlnaNative) ((kotlin.jvm.internal.Ref.ObjectRef) this.first).element;
        int result = dlna.start((String) this.second, (String) this.third);
        if (result != 0) {
            android.util.Log.e("RpDlna", "Start failed: " + result);
        }
    }

    /** Kind 13, on the main thread once a screen cast is negotiated: opens its screen. */
    private final void openCastScreen() {
        new app.airplay.CastStartTask((app.airplay.CastSession) this.first, (android.app.Activity) this.second, 0).run();
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 9:
                startCore();
                return;
            case 10:
                runMenuAction();
                return;
            case 12:
                startDlna();
                return;
            case 13:
                openCastScreen();
                return;
            default:
                return;
        }
    }

    public DispatchTask(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }
}
