package app.dispatch;

import android.util.Pair;

import java.io.IOException;

import app.source.LoadEventInfo;
import app.source.MediaLoadData;
import app.source.MediaSource;
import app.source.MediaSourceEventListener;

/**
 * Forwards one load error. Kind 0 takes the index and period id from a Pair and calls the outer
 * listener's target. Any other kind calls the target with the index and period id held by the
 * listener.
 */
public final class LoadErrorRunnable implements Runnable {
    public final int kind;
    public final Object listener;
    public final Object target;
    public final LoadEventInfo loadEventInfo;
    public final MediaLoadData mediaLoadData;
    public final IOException error;
    public final boolean wasCanceled;

    public LoadErrorRunnable(Object listener, Object target, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.target = target;
        this.loadEventInfo = loadEventInfo;
        this.mediaLoadData = mediaLoadData;
        this.error = error;
        this.wasCanceled = wasCanceled;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        Object listener = this.listener;
        switch (kind) {
            case 0:
                FailureCallback.Listener l = (FailureCallback.Listener) listener;
                Pair pair = (Pair) target;
                LoadEventInfo info = this.loadEventInfo;
                MediaLoadData data = this.mediaLoadData;
                IOException e = this.error;
                boolean canceled = this.wasCanceled;
                // The error goes to the target of the listener's outer instance, not to the
                // listener itself.
                l.this$0.target.onLoadError((Integer) pair.first, (MediaSource.MediaPeriodId) pair.second, info, data, e, canceled);
                return;
            default:
                MediaSourceEventListener.Listener dispatcher = (MediaSourceEventListener.Listener) listener;
                MediaSourceEventListener v = (MediaSourceEventListener) target;
                LoadEventInfo info2 = this.loadEventInfo;
                MediaLoadData data2 = this.mediaLoadData;
                IOException error2 = this.error;
                boolean canceled2 = this.wasCanceled;
                // Here the roles swap: target receives the call and the listener only supplies
                // index and period id.
                v.onLoadError(dispatcher.index, dispatcher.periodId, info2, data2, error2, canceled2);
                return;
        }
    }
}
