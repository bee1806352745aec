/*
 * Keeps the inner comparator's order and breaks its ties by codec with the higher value first,
 * because the operands are swapped in the comparison.
 */
package app.tls;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class CodecComparator<T> implements Comparator {

    public final Comparator delegate;

    @Override
    public final int compare(Object t, Object t2) {
        int result = delegate.compare(t, t2);
        return result == 0 ? ComparisonsKt.compareValues(Integer.valueOf(((CastVideoOption) t2).codec), Integer.valueOf(((CastVideoOption) t).codec)) : result;
    }

    public CodecComparator(FpsComparator comparator) {
        delegate = comparator;
    }
}
