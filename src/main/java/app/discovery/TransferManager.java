/*
 * Holds the state that file downloads share: the core client, a single-thread executor, the
 * "file-incoming" directory, the status listener and the cancel flag. sendStatus turns the shared
 * counters into an update with a speed and hands it to the listener. requestData unwraps core
 * replies. markCancelled and setAction control the manager from outside.
 */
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
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class TransferManager {
    /**
     * These fields are volatile so writes from one thread are seen on another; for example, a
     * cancel is seen at the download's next check.
     */
    public volatile String activeTransferId;
    public volatile boolean cancelled;
    public final Context context;
    public final CoreClient core;
    public final ExecutorService executor;
    public final File incomingDir;
    public volatile Function1<JSONObject, Unit> onUpdate;

    public TransferManager(HubActivityBase context, CoreClient core, StateListener onUpdate) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(core, "core");
        this.context = context;
        this.core = core;
        this.onUpdate = onUpdate;
        this.executor = Executors.newSingleThreadExecutor();
        this.incomingDir = new File(context.getFilesDir(), "file-incoming");
        this.activeTransferId = "";
        // Queue the initial work for this manager on its own executor
        this.executor.execute(new DispatchTask(9, this));
    }

    public static final void sendStatus(TransferManager $this, String transferId, Ref.LongRef received, String name, String mimeType, Ref.ObjectRef<String> uri, long size, JSONObject link, long startedTime, String state) {
        try {
            Function1<JSONObject, Unit> listener = $this.onUpdate;
            // Once the hub has gone (setAction(null)) the statuses are dropped.
            if (listener == null) {
                return;
            }
            JSONObject update = new JSONObject().put("transferId", transferId).put("state", state).put("received", received.element).put("name", name).put("mimeType", mimeType).put("uri", uri.element).put("size", size).put("sessionId", link.getString("sessionId"));
            // Speed is the amount received per second. For example, 500000 received 2000 ms after
            // the start gives 500000 * 1000 / 2000 = 250000.
            double scaled = received.element * 1000.0d;
            long elapsedRealtime = SystemClock.elapsedRealtime() - startedTime;
            // Elapsed time is floored at 1 ms so an immediate report never divides by zero.
            if (elapsedRealtime < 1) {
                elapsedRealtime = 1;
            }
            JSONObject withSpeed = update.put("speed", scaled / elapsedRealtime);
            listener.invoke(withSpeed);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final JSONObject requestData(String method, JSONObject args) throws JSONException {
        JSONObject response = this.core.request(method, args);
        // A reply whose ok is not true fails with IllegalStateException. When ok is true but
        // "data" is missing, getJSONObject throws JSONException.
        if (response.optBoolean("ok")) {
            JSONObject data = response.getJSONObject("data");
            return data;
        }
        throw new IllegalStateException("Check failed.".toString());
    }

    public final void setAction(Function1<JSONObject, Unit> action) {
        this.onUpdate = action;
    }

    public final void markCancelled(String transferId) {
        // A null id cancels whatever is running; any other id cancels only when it equals
        // activeTransferId.
        if (transferId == null || Intrinsics.areEqual(transferId, this.activeTransferId)) {
            this.cancelled = true;
        }
    }

    // Rethrows any throwable unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
