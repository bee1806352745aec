package app.web;

import java.net.URI;
import java.net.URISyntaxException;

/** Lets through only web-page URLs: http or https, with a host and no user info, at most 8192 characters. */
public final class UrlFilter {
    public static final UrlFilter instance = new UrlFilter();

    /** Returns the trimmed URL when it is accepted, else null. */
    public String filter(String raw) {
        String url = raw.trim();
        if (url.isEmpty() || url.length() > 8192) return null;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            boolean web = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
            if (!web || uri.getHost() == null || uri.getHost().isBlank() || uri.getRawUserInfo() != null) return null;
            return url;
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
