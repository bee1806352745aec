/*
 * Wraps a callback so it can be posted: running it invokes the callback and returns Unit, which
 * lets a disconnect hand its follow-up to the main thread.
 */
package app.discovery;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class InvokeThen implements Function0 {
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
