/*
 * Runs transfer work on a single-thread executor and reports progress as JSON objects passed to a
 * sink callback. currentJob is the cancellable job; cancel sets its flag and closes its open
 * stream so the worker stops. sendProgress builds each message with the byte count, URI, state and
 * average speed. close cancels any current job and shuts the executor down.
 */
package app.transfer;

import android.content.Context;
import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.LongRef;
import kotlin.jvm.internal.Ref.ObjectRef;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import storage.RemoteFile;

public final class TransferManager implements Closeable {
    public final Context context;
    /**
     * One thread, so any submitted tasks run one at a time in order.
     */
    public final ExecutorService executor;
    public final Function1<JSONObject, Unit> sink;
    /**
     * Volatile so that cancel, called from another thread, sees the job the worker set.
     */
    public volatile TransferJob currentJob;

    public static final class TransferJob {
        public final String id;
        public final AtomicBoolean cancelled;
        /**
         * Written by the worker thread and read by cancel, hence volatile.
         */
        public volatile Closeable stream;

        public TransferJob(String id) {
            this.id = id;
            cancelled = new AtomicBoolean(false);
        }
    }

    public TransferManager(Context context, Function1<JSONObject, Unit> sink) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.sink = sink;
        this.executor = Executors.newSingleThreadExecutor();
    }

    public static final void sendProgress(TransferManager transferManager, String transferId, String sessionId, String name, String mimeType, RemoteFile remoteFile, LongRef longRef, ObjectRef<String> objectRef, long startedAt, String state) {
        try {
            JSONObject json = new JSONObject().put("transferId", transferId).put("sessionId", sessionId).put("name", name).put("mimeType", mimeType).put("size", remoteFile.size).put("received", longRef.element).put("uri", objectRef.element).put("state", state);
            // Speed in bytes per second is bytes × 1000 ÷ elapsed ms; for example, 2,000,000 bytes
            // after 4000 ms gives 500000.0.
            double d = longRef.element * 1000.0;
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            // Clamping to 1 ms avoids dividing by zero on a call made right at the start.
            if (elapsed < 1) {
                elapsed = 1;
            }
            JSONObject progress = json.put("speed", d / ((double) elapsed));
            transferManager.sink.invoke(progress);
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked to fit this signature.
            throw sneakyThrow(e);
        }
    }

    public final void cancel(String id) {
        // The volatile field is read once, so the check and the cancel act on the same job.
        TransferJob transferJob = this.currentJob;
        if (transferJob != null) {
            // A null id cancels whatever job is current; otherwise the ids must match.
            if (id == null || Intrinsics.areEqual(id, transferJob.id)) {
                transferJob.cancelled.set(true);
                try {
                    Closeable stream = transferJob.stream;
                    if (stream != null) {
                        // Closing the stream can end a blocked read; a close error is ignored
                        // because the flag is already set.
                        stream.close();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public final void close() {
        cancel(null);
        // shutdown rejects new tasks but still lets already submitted ones run.
        this.executor.shutdown();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave without a throws clause; the return
        // type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
