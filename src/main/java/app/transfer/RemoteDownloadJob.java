/*
 * Copies a remote file into a temporary cache file and checks the job's cancelled flag before
 * every read. It sends progress updates through TransferManager.sendProgress at most every 500 ms,
 * then hands a complete, uncancelled copy to ReceiveStorage for saving. While the copy runs, the
 * job's stream field points at whatever is open, so a cancel can close it. Cleanup closes the
 * remote, deletes the temp file and releases the manager's currentJob. After that, one final
 * update reports "complete" or "failed".
 */
package app.transfer;

import android.os.SystemClock;
import android.util.Log;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Ref.LongRef;
import kotlin.jvm.internal.Ref.ObjectRef;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import util.AppUtils;
import app.discovery.ReceiveStorage;
import storage.RemoteFile;

public final class RemoteDownloadJob implements Runnable {
    public final TransferManager.TransferJob job;
    public final TransferManager manager;
    public final RemoteFile remote;
    public final String name;
    public final String mimeType;
    public final String transferId;
    public final String sessionId;

    @Override
    public final void run() {
        TransferManager.TransferJob transferJob = this.job;
        TransferManager transferManager = this.manager;
        RemoteFile remoteFile = this.remote;
        String name = this.name;
        String mimeType = this.mimeType;
        String transferId = this.transferId;
        String sessionId = this.sessionId;
        // longRef counts bytes written so far, and objectRef holds the saved URI, which stays
        // empty until saving succeeds; every progress update reads both.
        LongRef longRef = new LongRef();
        ObjectRef objectRef = new ObjectRef<>();
        objectRef.element = "";
        // Start time that sendProgress uses to compute average speed.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Changes to "complete" only when every step below succeeds; any caught exception leaves
        // it "failed".
        String state = "failed";
        File file = null;
        try {
            try {
                // Stops before any file is created if the job was cancelled while queued; the
                // IllegalStateException is caught below and ends as "failed".
                if (!(!transferJob.cancelled.get())) {
                    throw new IllegalStateException("Check failed.".toString());
                }
                file = File.createTempFile("remote-", ".part", transferManager.context.getCacheDir());
                // The remote is exposed before opening, so a cancel during openStream can still
                // close it.
                transferJob.stream = remoteFile;
                long lastReport = 0;
                InputStream openStream = remoteFile.openStream(0);
                try {
                    // Swaps in the open stream so that cancel closes the stream actually being
                    // read.
                    transferJob.stream = openStream;
                    if (!(!transferJob.cancelled.get())) {
                        throw new IllegalStateException("Check failed.".toString());
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[65536];
                        while (true) {
                            // Checked before each read, so a cancel stops the copy within one 64
                            // KiB buffer.
                            if (!(!transferJob.cancelled.get())) {
                                throw new IllegalStateException("Check failed.".toString());
                            }
                            int read = openStream.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                            longRef.element += read;
                            // lastReport starts at 0, so the first chunk reports at once unless
                            // less than 500 ms has passed since boot; later chunks report only 500
                            // ms after the previous report.
                            if (SystemClock.elapsedRealtime() - lastReport >= 500) {
                                lastReport = SystemClock.elapsedRealtime();
                                TransferManager.sendProgress(transferManager, transferId, sessionId, name, mimeType, remoteFile, longRef, objectRef, elapsedRealtime, "receiving");
                            }
                        }
                    } catch (Throwable error) {
                        try {
                            throw error;
                        } catch (Throwable rethrown) {
                            // closeFinally closes the output while keeping the original error as
                            // the primary one, then the error is rethrown.
                            CloseableKt.closeFinally(fileOutputStream, error);
                            throw rethrown;
                        }
                    }
                    // Normal close after end of stream; a failure here is handled like any other
                    // exception.
                    CloseableKt.closeFinally(fileOutputStream, null);
                } catch (Throwable error) {
                    try {
                        throw error;
                    } catch (Throwable rethrown) {
                        // Closes the input stream on error, keeping the original error primary.
                        CloseableKt.closeFinally(openStream, error);
                        throw rethrown;
                    }
                }
                CloseableKt.closeFinally(openStream, null);
                // The download must be complete and not cancelled before it is saved.
                if (!(!transferJob.cancelled.get() && longRef.element == remoteFile.size)) {
                    // For example, a remote that reports size 1000 but ends after 900 bytes lands
                    // here, and the transfer ends as "failed".
                    throw new IllegalStateException("Check failed.".toString());
                }
                // This "saving" update is sent without throttling, and its uri is still empty.
                TransferManager.sendProgress(transferManager, transferId, sessionId, name, mimeType, remoteFile, longRef, objectRef, elapsedRealtime, "saving");
                // CancelCheck lets the storage step poll for cancellation; the temp file is
                // deleted in cleanup after this call returns.
                String uri = ReceiveStorage.instance.saveReceivedFile(transferManager.context, file, name, mimeType, new CancelCheck(transferJob)).toString();
                objectRef.element = uri;
                state = "complete";
            } catch (Exception e) {
                // Only the exception's class name is logged; state stays "failed" and the normal
                // cleanup and final update follow.
                Log.w("RpStorage", "Remote download failed: " + e.getClass().getSimpleName());
            }
        } catch (Throwable error) {
            remoteFile.close();
            transferJob.stream = null;
            if (file != null) {
                file.delete();
            }
            synchronized (transferManager) {
                // Clears currentJob only if it still refers to this job, under the manager's lock,
                // so a different job already registered is kept.
                if (transferManager.currentJob == transferJob) {
                    transferManager.currentJob = null;
                }
            }
            throw error;
        }
        remoteFile.close();
        transferJob.stream = null;
        if (file != null) {
            file.delete();
        }
        synchronized (transferManager) {
            if (transferManager.currentJob == transferJob) {
                transferManager.currentJob = null;
            }
        }
        // Final report: "complete" with the saved URI, or "failed" with an empty uri.
        TransferManager.sendProgress(transferManager, transferId, sessionId, name, mimeType, remoteFile, longRef, objectRef, elapsedRealtime, state);
    }

    public RemoteDownloadJob(TransferManager.TransferJob transferJob,
                             TransferManager transferManager,
                             RemoteFile remoteFile,
                             String name,
                             String mimeType,
                             String transferId,
                             String sessionId) {
        this.job = transferJob;
        this.manager = transferManager;
        this.remote = remoteFile;
        this.name = name;
        this.mimeType = mimeType;
        this.transferId = transferId;
        this.sessionId = sessionId;
    }
}
