package app.discovery;

import e4.Function0;
import f4.Lambda;
import x3.Unit;

/**
 * Wraps a callback so it can be posted with postToMain and return Unit.
 */
public final class InvokeThen extends Lambda implements Function0 {
    public final Function0<Unit> $next;

    public InvokeThen(Function0<Unit> callback) {
        super();
        this.$next = callback;
    }

    @Override
    public final Object invoke() {
        this.$next.invoke();
        return Unit.INSTANCE;
    }
}
