/*
 * Keeps the inner resolution order and breaks its ties by frame rate with the higher first, so
 * 1080 at 60 comes before 1080 at 30.
 */
package app.tls;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FpsComparator<T> implements Comparator {

    public final Comparator delegate;

    @Override
    public final int compare(Object t, Object t2) {
        int result = delegate.compare(t, t2);
        return result == 0 ? ComparisonsKt.compareValues(Integer.valueOf(((CastVideoOption) t2).fps), Integer.valueOf(((CastVideoOption) t).fps)) : result;
    }

    public FpsComparator(ResolutionComparator comparator) {
        delegate = comparator;
    }
}
