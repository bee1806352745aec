/*
 * Base sort step that orders options by resolution descending, so 1080 comes before 720, by
 * comparing the second operand to the first.
 */
package app.tls;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ResolutionComparator<T> implements Comparator {

    @Override
    public final int compare(Object t, Object t2) {
        return ComparisonsKt.compareValues(((CastVideoOption) t2).resolution, ((CastVideoOption) t).resolution);
    }
}
