/*
 * Marks the session's listener as not connected and shows connection_failed with an empty argument
 * array, with the same effect as ReconnectFailure.
 */
package app.discovery;

import com.selvivia.dst.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class ReportConnectionFailed extends Lambda implements Function0 {
    public final PeerConnection $this;

    public ReportConnectionFailed(PeerConnection session) {
        super(0);
        $this = session;
    }

    @Override
    public final Object invoke() {
        $this.listener.onConnected(null, null, false);
        String[] extraArgs = {};
        $this.listener.showError(R.string.connection_failed, extraArgs);
        return Unit.INSTANCE;
    }
}
