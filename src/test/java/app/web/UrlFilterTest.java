/*
 * Calls the shared UrlFilter.instance directly. Accepted input comes back trimmed with its scheme
 * case unchanged; refused input comes back null.
 */
package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The URL filter in front of the web page job: web pages pass, everything else is refused. */
public class UrlFilterTest {
    @Test public void acceptsWebPages() {
        assertEquals("https://example.org/a?b=1#c", UrlFilter.instance.filter("  https://example.org/a?b=1#c\n"));
        assertEquals("HTTP://192.168.1.20:8080/", UrlFilter.instance.filter("HTTP://192.168.1.20:8080/"));
    }

    @Test public void refusesOtherSchemesCredentialsAndBadInput() {
        // Besides other schemes and credentials, the list covers empty input, a missing scheme, a
        // missing host, a space in the host and a URL of over 8192 characters.
        for (String url : new String[] {"", "javascript:alert(1)", "file:///etc/passwd", "content://x/y", "intent://x#Intent;end",
                "https://user:pw@example.org/", "http:///nohost", "https://exa mple.org/", "example.org", "https://example.org/" + "a".repeat(8192)}) {
            assertNull(url, UrlFilter.instance.filter(url));
        }
    }
}
