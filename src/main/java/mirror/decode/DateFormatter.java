/*
 * Both public entry points end in normalize: format rearranges an EXIF string into the ISO shape
 * and passes it on, so EXIF and ISO input share one validation.
 */
package mirror.decode;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Media dates as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss", from DLNA metadata (ISO 8601) and from
 * EXIF tags ("yyyy:MM:dd HH:mm:ss"). Anything else gives "".
 */
public final class DateFormatter {
    public static final DateFormatter INSTANCE = new DateFormatter();
    /**
     * Time and seconds are optional, and .* swallows any fraction or zone offset without
     * converting it, so "2024-05-01T12:34+02:00" gives "2024-05-01 12:34:00".
     */
    private static final Pattern ISO = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2}))?.*)?");
    private static final Pattern EXIF = Pattern.compile("(\\d{4}):(\\d{2}):(\\d{2}) (\\d{2}:\\d{2}:\\d{2})");

    /** "2024-05-01T12:34:56+02:00" gives "2024-05-01 12:34:56"; "2024-05-01" stays. */
    public String normalize(String value) {
        Matcher m = ISO.matcher(value.trim());
        if (!m.matches()) return "";
        // LocalDate.of and LocalTime.of reject out-of-range fields such as month 13 or hour 24
        // with a DateTimeException, which is caught below, so "2024-02-30" gives "".
        try {
            String date = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))).toString();
            if (m.group(4) == null) return date;
            LocalTime time = LocalTime.of(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            return String.format(Locale.ROOT, "%s %02d:%02d:%02d", date, time.getHour(), time.getMinute(), time.getSecond());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** An EXIF DateTimeOriginal, "2024:05:01 12:34:56", gives "2024-05-01 12:34:56". */
    public static String format(String exifDate) {
        Matcher m = EXIF.matcher(exifDate.trim());
        return m.matches() ? INSTANCE.normalize(m.group(1) + "-" + m.group(2) + "-" + m.group(3) + " " + m.group(4)) : "";
    }
}
