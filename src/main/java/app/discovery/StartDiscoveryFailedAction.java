/*
 * Forwards a failed discovery start to the manager's failureCallback on the main thread; the error
 * code is not carried along.
 */
package app.discovery;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class StartDiscoveryFailedAction extends Lambda implements Function0 {
    public final NsdDiscovery this$0;

    public StartDiscoveryFailedAction(NsdDiscovery manager) {
        super(0);
        this.this$0 = manager;
    }

    @Override
    public final Object invoke() {
        this.this$0.failureCallback.invoke();
        return Unit.INSTANCE;
    }
}
