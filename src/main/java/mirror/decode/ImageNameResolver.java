package mirror.decode;

import java.net.URLDecoder;
import java.util.Locale;

/** The file name a media server gives in its Content-Disposition header. */
public final class ImageNameResolver {
    private ImageNameResolver() {
    }

    /**
     * The filename* (RFC 5987, percent-encoded with a charset) or filename parameter of the header,
     * without quotes and path; "" when there is none.
     */
    public static String parseContentDisposition(String header) {
        String plain = "";
        for (String part : header.split(";")) {
            int equals = part.indexOf('=');
            if (equals < 0) {
                continue;
            }
            String name = part.substring(0, equals).trim().toLowerCase(Locale.ROOT);
            String value = part.substring(equals + 1).trim();
            if (name.equals("filename*")) {
                int quote = value.indexOf("''");
                if (quote > 0) {
                    try {
                        return baseName(URLDecoder.decode(value.substring(quote + 2).replace("+", "%2B"), value.substring(0, quote)));
                    } catch (Exception ignored) {
                        // An unknown charset or a bad escape falls back to the plain parameter.
                    }
                }
            } else if (name.equals("filename")) {
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                plain = baseName(value);
            }
        }
        return plain;
    }

    private static String baseName(String name) {
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
    }

    /** The name and the capture date ("" when unknown) of a fetched item. */
    public static final class ResolveResult {
        public final String filename;
        public final String date;

        public ResolveResult() {
            this("");
        }

        public ResolveResult(String filename) {
            this(filename, "");
        }

        public ResolveResult(String filename, String date) {
            this.filename = filename;
            this.date = date;
        }
    }
}
