package util;

/** String building that the decoders use for indexed keys. */
public final class StringConcat {
    private StringConcat() {
    }

    /** The prefix followed by the decimal index. */
    public static String concat(String prefix, int index) {
        return prefix + index;
    }
}
