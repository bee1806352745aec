/*
 * Starts the transport in an identity directory chosen by mode, then schedules a repeating session
 * task and posts discovery setup with the port the transport reports. The "transport.start" call
 * must answer with data.port, which DiscoveryStart then serves and registers on.
 */
package app.discovery;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class TransportStart extends Lambda implements Function0 {
    public final PeerConnection this$0;

    public TransportStart(PeerConnection peerConnection) {
        super(0);
        this.this$0 = peerConnection;
    }

    @Override
    public final Object invoke() {
        try {
            PeerConnection owner = this.this$0;
            // When lenient is set the "file-exchange-identity" directory is used, otherwise
            // "identity", both under the app's files directory.
            File key = new File(owner.context.getFilesDir(), owner.lenient ? "file-exchange-identity" : "identity");
            // Setup continues if the directory already exists or mkdirs succeeds; otherwise it
            // aborts with IllegalStateException.
            if (!key.isDirectory() && !key.mkdirs()) {
                throw new IllegalStateException("Check failed.".toString());
            }
            JSONObject payload = new JSONObject().put("directory", key.getAbsolutePath());
            Intrinsics.checkNotNullExpressionValue(payload, "JSONObject().put(\"direct\u2026, directory.absolutePath)");
            JSONObject response = owner.call2("transport.start", payload);
            // A response without data or port throws JSONException, which is rethrown below.
            JSONObject dataResponse = response.getJSONObject("data");
            int port = dataResponse.getInt("port");
            ScheduledExecutorService scheduledExecutorService = owner.executor;
            SessionRunnable token = new SessionRunnable(owner, 1);
            TimeUnit unit = TimeUnit.MILLISECONDS;
            // Runs at once and then 150 ms after each run ends; the handle is kept in timeoutTask.
            owner.timeoutTask = scheduledExecutorService.scheduleWithFixedDelay(token, 0L, 150L, unit);
            PeerConnection peerConnection = this.this$0;
            DiscoveryStart command = new DiscoveryStart(peerConnection, port);
            // Discovery setup is posted to the main thread only after the transport is up and the
            // task is scheduled.
            peerConnection.postToMain(command);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Every throwable, checked or not, reaches the caller of invoke unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
