package app.discovery;

import e4.Function0;
import f4.Lambda;
import x3.Unit;

/**
 * Posted when browsing cannot start, and reports through failureCallback.
 */
public final class StartDiscoveryFailedAction extends Lambda implements Function0 {
    public final NsdDiscovery this$0;

    public StartDiscoveryFailedAction(NsdDiscovery manager) {
        super();
        this.this$0 = manager;
    }

    @Override
    public final Object invoke() {
        this.this$0.failureCallback.invoke();
        return Unit.INSTANCE;
    }
}
