/*
 * Turns a one-argument function into a no-argument task by binding the argument at construction,
 * so the call can be queued and applied later.
 */
package app.discovery;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class InvokeAction implements Function0 {
    public final Function1<Object, Unit> action;
    public final Object value;

    @Override
    public Object invoke() {
        action.invoke(value);
        return Unit.INSTANCE;
    }

    /**
     * The parameter order is value first, then action.
     */
    public InvokeAction(Object value, Function1 action) {
        super();
        this.action = action;
        this.value = value;
    }
}
