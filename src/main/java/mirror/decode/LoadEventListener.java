/*
 * Only the completed and error callbacks are overridden; the interface's other load events keep
 * their default empty bodies and are not logged.
 */
package mirror.decode;

import android.util.Log;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;

/** Logs the loads of one media source under the tag "item id:load generation". */
public final class LoadEventListener implements MediaSourceEventListener {
    public final String tag;

    public LoadEventListener(String tag) {
        this.tag = tag;
    }

    @Override
    public final void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.i("RpPlayer", "Load completed: " + tag + " uri=" + loadEventInfo.uri + " bytes=" + loadEventInfo.bytesLoaded);
    }

    @Override
    public final void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // Passing error as the third argument makes Log.w print its stack trace, and canceled
        // tells a stopped load apart from a failed one.
        Log.w("RpPlayer", "Load failed: " + tag + " uri=" + loadEventInfo.uri + " canceled=" + wasCanceled, error);
    }
}
