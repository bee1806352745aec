/*
 * Forwards a failed discovery stop to the same failureCallback that a failed start uses, so the
 * caller sees both cases alike.
 */
package app.discovery;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class StopDiscoveryFailedAction extends Lambda implements Function0 {
    public final NsdDiscovery $this;

    public StopDiscoveryFailedAction(NsdDiscovery manager) {
        super(0);
        this.$this = manager;
    }

    @Override
    public final Object invoke() {
        this.$this.failureCallback.invoke();
        return Unit.INSTANCE;
    }
}
