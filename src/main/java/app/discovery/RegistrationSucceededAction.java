/*
 * Fires the manager's discoveredCallback after a successful registration, but ignores a result
 * from a registration listener that is no longer the current one, for example after a failure
 * cleared it.
 */
package app.discovery;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class RegistrationSucceededAction extends Lambda implements Function0 {
    public final NsdDiscovery owner;
    public final NsdRegistrationListener listener;

    public RegistrationSucceededAction(NsdDiscovery owner, NsdRegistrationListener callback) {
        super(0);
        this.owner = owner;
        this.listener = callback;
    }

    @Override
    public final Object invoke() {
        NsdDiscovery discovery = this.owner;
        if (discovery.registrationListener == this.listener) {
            discovery.discoveredCallback.invoke();
        }
        return Unit.INSTANCE;
    }
}
