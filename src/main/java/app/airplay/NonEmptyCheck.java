/*
 * A one-argument Kotlin predicate, shared through INSTANCE, that answers whether CodecSupport
 * finds at least one encoder for a given CastVideoOption, boxed as a Boolean.
 */
package app.airplay;

import app.tls.CastVideoOption;
import app.tls.CodecSupport;
import kotlin.jvm.functions.Function1;

public final class NonEmptyCheck extends kotlin.jvm.internal.Lambda implements Function1 {
    public static final NonEmptyCheck INSTANCE = new NonEmptyCheck();

    public NonEmptyCheck() {
        // Arity 1 matches Function1.
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        CastVideoOption option = (CastVideoOption) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(option, "it");
        return Boolean.valueOf(!CodecSupport.INSTANCE.findEncodersFor(option).isEmpty());
    }
}
