package app.dispatch;

import android.util.Pair;

import app.source.MediaLoadData;
import app.source.MediaSource;
import app.source.MediaSourceEventListener;

/**
 * Forwards one media-load event to the outer listener's target. Kind 0 reports a discard; any
 * other kind reports a format change.
 */
public final class SessionEventRunnable implements Runnable {
    public final FailureCallback.Listener listener;
    public final Pair pair;
    public final MediaLoadData mediaLoadData;
    public final int kind;

    public SessionEventRunnable(FailureCallback.Listener listener, Pair pair, MediaLoadData mediaLoadData, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.pair = pair;
        this.mediaLoadData = mediaLoadData;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        MediaLoadData data = this.mediaLoadData;
        Pair pair = this.pair;
        FailureCallback.Listener listener = this.listener;
        switch (kind) {
            case 0:
                // Unlike the format-change path, the period id is passed on here without a null
                // check.
                listener.this$0.target.onDiscarded((Integer) pair.first, (MediaSource.MediaPeriodId) pair.second, data);
                return;
            default:
                MediaSourceEventListener target = listener.this$0.target;
                int first = (Integer) pair.first;
                MediaSource.MediaPeriodId second = (MediaSource.MediaPeriodId) pair.second;
                // the period id must not be null here
                second.getClass();
                target.onFormatChanged(first, second, data);
                return;
        }
    }
}
