package app.discovery;

import e4.a_2;
import e4.l_2;
import f4.i_2;
import x3.d_2;

/**
 * Wraps a one-argument call and its value as a no-argument task.
 */
public final class InvokeAction extends i_2 implements a_2 {
    public final l_2<Object, d_2> action;
    public final Object value;

    @Override
    public Object b() {
        action.a(value);
        return d_2.a;
    }

    public InvokeAction(Object value, l_2 action) {
        super();
        this.action = action;
        this.value = value;
    }
}
