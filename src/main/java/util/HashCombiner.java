package util;

/** Combines field hashes for the data classes' hashCode; a null field counts as 0. */
public final class HashCombiner {
    private HashCombiner() {
    }

    public static int combine(Object value, int accumulated, int multiplier) {
        return (accumulated + (value == null ? 0 : value.hashCode())) * multiplier;
    }
}
