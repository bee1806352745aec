package app.discovery;

import com.selvivia.dst.R;

import e4.Function0;
import f4.Lambda;
import x3.Unit;

/**
 * Reports a failed connection by clearing the connected state, then shows connection_failed with
 * no format arguments.
 */
public final class ReportConnectionFailed extends Lambda implements Function0 {
    public final PeerConnection $this;

    public ReportConnectionFailed(PeerConnection session) {
        super();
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
