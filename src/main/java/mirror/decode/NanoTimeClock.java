/*
 * Function-reference object over System.nanoTime: invoke and b both return the current reading
 * boxed as a Long, which callers unbox through Number.
 */
package mirror.decode;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** 以 [System.nanoTime] 为时间源的函数引用。 */
public final class NanoTimeClock extends FunctionReferenceImpl implements Function0 {
    public static final NanoTimeClock INSTANCE = new NanoTimeClock();

    public NanoTimeClock() {
        // Arity 0, owner System and signature nanoTime()J describe the referenced static method.
        super(0, System.class, "nanoTime", "nanoTime()J", 0);
    }

    @Override
    public final Object invoke() {
        return b();
    }

    public final Object b() {
        return Long.valueOf(System.nanoTime());
    }
}
