package mirror.decode;

import e4.a_2;
import f4.g;

/** 以 [System.nanoTime] 为时间源的函数引用。 */
public final class NanoTimeClock extends g implements a_2 {
    public static final NanoTimeClock INSTANCE = new NanoTimeClock();

    public NanoTimeClock() {
        // The arguments describe the referenced method: System.nanoTime with signature ()J.
        super(0, System.class, "nanoTime", "nanoTime()J");
    }

    @Override
    public final Object b() {
        // Returns a boxed value; only differences between calls are meaningful.
        return Long.valueOf(System.nanoTime());
    }
}
