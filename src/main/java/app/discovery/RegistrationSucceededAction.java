package app.discovery;

import e4.Function0;
import f4.Lambda;
import x3.Unit;

public final class RegistrationSucceededAction extends Lambda implements Function0 {
    public final NsdDiscovery owner;
    public final NsdRegistrationListener listener;

    public RegistrationSucceededAction(NsdDiscovery owner, NsdRegistrationListener callback) {
        super();
        this.owner = owner;
        this.listener = callback;
    }

    @Override
    public final Object invoke() {
        NsdDiscovery discovery = this.owner;
        // Success from a stale listener is ignored. Only the current registration triggers
        // discoveredCallback.
        if (discovery.registrationListener == this.listener) {
            discovery.discoveredCallback.invoke();
        }
        return Unit.INSTANCE;
    }
}
