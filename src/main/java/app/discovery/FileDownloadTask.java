/*
 * Runs one incoming file download from start to finish. It asks the core to start the transfer,
 * then polls its status every 250 ms and reports "receiving". When the file is complete it copies
 * it out through ReceiveStorage, with ProgressReporter sending "saving" updates. The manager's
 * cancelled flag is checked before the start, on each poll and before saving. Any Exception makes
 * the outcome "failed". A finally block asks the core to release the transfer, and one last status
 * with the outcome follows it.
 */
package app.discovery;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.CoreClient;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class FileDownloadTask implements Runnable {
    public final String $destinationName;
    public final JSONObject $link;
    public final String $mimeType;
    public final String $sessionHost;
    public final long $size;
    public final Uri $uri;
    public final String $transferId;
    public final TransferManager this$0;

    public FileDownloadTask(String transferId, TransferManager this$0, long size, String sessionHost, Uri uri, JSONObject link, String destinationName, String mimeType) {
        this.$transferId = transferId;
        this.this$0 = this$0;
        this.$size = size;
        this.$sessionHost = sessionHost;
        this.$uri = uri;
        this.$link = link;
        this.$destinationName = destinationName;
        this.$mimeType = mimeType;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            download(this.$transferId, this.this$0, this.$size, this.$sessionHost, this.$uri, this.$link, this.$destinationName, this.$mimeType);
        } catch (Throwable e) {
            // run cannot declare the checked JSONException that download throws, so any throwable
            // is rethrown unchanged.
            throw sneakyThrow(e);
        }
    }

    private final void download(String transferId, TransferManager this$0, long size, String sessionHost, Uri uri, JSONObject link, String destinationName, String mimeType) throws JSONException {
        File file;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(link, "$link");
        Intrinsics.checkNotNullParameter(destinationName, "$name");
        String id = transferId;
        // put returns the same object, so the keys added for the start request stay in args and
        // are also sent with every status and release call.
        JSONObject args = new JSONObject().put("transferId", id);
        Ref.LongRef received = new Ref.LongRef();
        long startedTime = SystemClock.elapsedRealtime();
        Ref.LongRef lastReportAt = new Ref.LongRef();
        Ref.ObjectRef<String> savedUri = new Ref.ObjectRef<>();
        savedUri.element = "";
        String url = "";
        String finalState = "failed";
        try {
            try {
                if (this$0.cancelled) {
                    throw new IllegalStateException("Check failed.".toString());
                }
                JSONObject current = args.put("directory", this$0.incomingDir.getAbsolutePath()).put("size", size).put("host", sessionHost);
                int port = uri.getPort();
                String queryPrefix = "?";
                // A URI with no explicit port gives getPort() -1, so 443 is sent. For example,
                // path /a/b with query x=1 becomes target "/a/b?x=1"; without a query the target
                // is the path alone.
                JSONObject requested = current.put("port", port > 0 ? uri.getPort() : 443).put("target", uri.getEncodedPath() + (uri.getEncodedQuery() != null ? queryPrefix + uri.getEncodedQuery() : url)).put("fingerprint", link.getString("fingerprint"));
                this$0.requestData("file.download.start", requested);
                file = null;
                // Poll the core until the download has finished or failed
                while (file == null) {
                    if (this$0.cancelled) {
                        throw new IllegalStateException("Check failed.".toString());
                    }
                    JSONObject status = this$0.requestData("file.download.status", args);
                    received.element = status.getLong("received");
                    String state = status.getString("state");
                    if (Intrinsics.areEqual(state, "failed")) {
                        throw new IllegalStateException("Receive failed".toString());
                    } else if (Intrinsics.areEqual(state, "complete")) {
                        file = new File(status.getString("path"));
                    } else {
                        TransferManager.sendStatus(this$0, id, received, destinationName, mimeType, savedUri, size, link, startedTime, "receiving");
                        // An interrupt during the sleep raises InterruptedException, which the
                        // catch below turns into "failed".
                        Thread.sleep(250);
                    }
                }
                if (this$0.cancelled) {
                    throw new IllegalStateException("Check failed.".toString());
                }
                TransferManager.sendStatus(this$0, id, received, destinationName, mimeType, savedUri, size, link, startedTime, "saving");
                ReceiveStorage storage = ReceiveStorage.instance;
                Context context = this$0.context;
                ProgressReporter progressReporter = new ProgressReporter(lastReportAt, this$0, id, received, destinationName, mimeType, savedUri, size, link, startedTime);
                // savedUri is set only after this returns, so every "saving" status sent by the
                // reporter carries its initial value.
                String savedLocation = storage.saveReceivedFile(context, file, destinationName, mimeType, progressReporter).toString();
                savedUri.element = savedLocation;
                finalState = "complete";
            } catch (Exception e) {
                finalState = "failed";
            }
        } finally {
            try {
                CoreClient core = this$0.core;
                // Failures of the release call are swallowed so they cannot replace the download's
                // own outcome.
                core.request("file.download.release", args);
            } catch (Throwable ignored) {
            }
            // Resets activeTransferId to the value the TransferManager constructor gives it.
            this$0.activeTransferId = url;
        }
        // This is sent after the release, so the last update the listener sees says "complete" or
        // "failed".
        TransferManager.sendStatus(this$0, id, received, destinationName, mimeType, savedUri, size, link, startedTime, finalState);
    }

    // Rethrows any throwable unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
