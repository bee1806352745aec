/*
 * Handles a failed service registration on the main thread, but only for the registration listener
 * the manager still holds.
 */
package app.discovery;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class RegistrationFailedAction extends Lambda implements Function0 {
    public final NsdDiscovery this$0;
    public final NsdRegistrationListener $listener;

    public RegistrationFailedAction(NsdDiscovery owner, NsdRegistrationListener callback) {
        super(0);
        this.this$0 = owner;
        this.$listener = callback;
    }

    @Override
    public final Object invoke() {
        NsdDiscovery owner = this.this$0;
        Object registrationListener = owner.registrationListener;
        NsdRegistrationListener callback = this.$listener;
        // Clearing the field makes any later result from this listener fail the identity check, so
        // failureCallback runs at most once per listener.
        if (registrationListener == callback) {
            owner.registrationListener = null;
            owner.failureCallback.invoke();
        }
        return Unit.INSTANCE;
    }
}
