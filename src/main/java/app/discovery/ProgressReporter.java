/*
 * A progress callback used while a received file is being saved. Each call sends at most one
 * "saving" status per second through TransferManager.sendStatus, then returns the manager's
 * cancelled flag. The refs it holds are shared with the download, so each report shows the
 * received count and uri the download last stored.
 */
package app.discovery;

import android.os.SystemClock;

import org.json.JSONObject;

public final class ProgressReporter implements kotlin.jvm.functions.Function0<Boolean> {
    public final kotlin.jvm.internal.Ref.LongRef $lastReportAt;
    public final JSONObject $link;
    public final String $mimeType;
    public final String $name;
    public final kotlin.jvm.internal.Ref.LongRef $received;
    public final long $size;
    public final long $startedTime;
    public final String $transferId;
    public final kotlin.jvm.internal.Ref.ObjectRef<String> $uri;
    public final TransferManager this$0;

    public ProgressReporter(kotlin.jvm.internal.Ref.LongRef lastReportAt, TransferManager manager, String transferId, kotlin.jvm.internal.Ref.LongRef received, String name, String mimeType, kotlin.jvm.internal.Ref.ObjectRef<String> uri, long size, JSONObject link, long startedTime) {
        super();
        this.$lastReportAt = lastReportAt;
        this.this$0 = manager;
        this.$transferId = transferId;
        this.$received = received;
        this.$name = name;
        this.$mimeType = mimeType;
        this.$uri = uri;
        this.$size = size;
        this.$link = link;
        this.$startedTime = startedTime;
    }

    @Override
    public final Boolean invoke() {
        // The throttle measures against the shared lastReportAt. For example, after a report at
        // 5000 ms, calls at 5400 and 5900 send nothing and a call at 6000 reports again.
        long now = SystemClock.elapsedRealtime();
        // Report saving progress at most once per second
        if (now - this.$lastReportAt.element >= 1000) {
            this.$lastReportAt.element = SystemClock.elapsedRealtime();
            TransferManager.sendStatus(this.this$0, this.$transferId, this.$received, this.$name, this.$mimeType, this.$uri, this.$size, this.$link, this.$startedTime, "saving");
        }
        // The cancel state is returned on every call, even when no status was sent.
        return Boolean.valueOf(this.this$0.cancelled);
    }
}
