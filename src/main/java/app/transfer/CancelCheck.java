/*
 * Wraps a transfer job as a no-argument function that returns whether the job's cancelled flag is
 * set.
 */
package app.transfer;

import kotlin.jvm.functions.Function0;

public final class CancelCheck implements Function0 {
    public final TransferManager.TransferJob job;

    @Override
    public final Object invoke() {
        return this.job.cancelled.get();
    }

    public CancelCheck(TransferManager.TransferJob transferJob) {
        super();
        this.job = transferJob;
    }
}
