package app.discovery;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.CoreClient;
import app.ui.DispatchTask;

public final class TransferManager {
    /**
     * These two fields are volatile because they are written from one thread and read from
     * another, such as the executor and cancel callers.
     */
    public volatile String activeTransferId;
    public volatile boolean cancelled;
    public final Context context;
    public final CoreClient core;
    public final ExecutorService executor;
    public final File incomingDir;
    public final e4.l_2<JSONObject, x3.d_2> onUpdate;

    public TransferManager(HubActivityBase context, CoreClient core, StateListener onUpdate) {
        f4.h_2.e(context, "context");
        f4.h_2.e(core, "core");
        this.context = context;
        this.core = core;
        this.onUpdate = onUpdate;
        // There is a single worker thread, so queued tasks run one at a time in submission order.
        this.executor = Executors.newSingleThreadExecutor();
        this.incomingDir = new File(context.getFilesDir(), "file-incoming");
        this.activeTransferId = "";
        // Queue the initial work for this manager on its own executor
        this.executor.execute(new DispatchTask(9, this));
    }

    public static final void sendStatus(TransferManager $this, String transferId, f4.o_2 received, String name, String mimeType, f4.p_2<String> uri, long size, JSONObject link, long startedTime, String state) {
        try {
            e4.l_2<JSONObject, x3.d_2> listener = $this.onUpdate;
            // The link must contain "sessionId", or getString throws and the exception propagates
            // from this method unwrapped.
            JSONObject update = new JSONObject().put("transferId", transferId).put("state", state).put("received", received.b).put("name", name).put("mimeType", mimeType).put("uri", uri.b).put("size", size).put("sessionId", link.getString("sessionId"));
            // Speed is received per second of elapsed time. For example, 5000 received over 2000
            // ms gives 2500.
            double scaled = received.b * 1000.0d;
            long elapsedRealtime = SystemClock.elapsedRealtime() - startedTime;
            // Clamping to 1 ms keeps the division finite when a status is sent in the same
            // millisecond the transfer started.
            if (elapsedRealtime < 1) {
                elapsedRealtime = 1;
            }
            JSONObject withSpeed = update.put("speed", scaled / elapsedRealtime);
            f4.h_2.d(withSpeed, "JSONObject().put(\"transf…tarted).coerceAtLeast(1))");
            listener.a(withSpeed);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final JSONObject requestData(String method, JSONObject args) throws JSONException {
        JSONObject response = this.core.request(method, args);
        // A missing "ok" counts as false, so any response without ok=true throws instead of
        // returning data.
        if (response.optBoolean("ok")) {
            JSONObject data = response.getJSONObject("data");
            f4.h_2.d(data, "response.getJSONObject(\"data\")");
            return data;
        }
        throw new IllegalStateException("Check failed.".toString());
    }

    public final void markCancelled(String transferId) {
        // A null id cancels whatever is running. Otherwise only the active transfer's id sets the
        // flag. The flag is never cleared here.
        if (transferId == null || f4.h_2.a(transferId, this.activeTransferId)) {
            this.cancelled = true;
        }
    }

    // Rethrows any throwable unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
