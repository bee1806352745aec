package app.discovery;

import e4.Function0;
import f4.Lambda;
import x3.Unit;

/**
 * Posted when browsing cannot stop, and is handled the same way as a start failure.
 */
public final class StopDiscoveryFailedAction extends Lambda implements Function0 {
    public final NsdDiscovery $this;

    public StopDiscoveryFailedAction(NsdDiscovery manager) {
        super();
        this.$this = manager;
    }

    @Override
    public final Object invoke() {
        this.$this.failureCallback.invoke();
        return Unit.INSTANCE;
    }
}
