/*
 * Each test starts a MockWebServer on an OS-chosen loopback port, queues canned responses and
 * opens RemoteFile streams against a webdav ConnectionConfig rooted at /dav/. The server answers
 * requests in queue order. One test inspects the request RemoteFile sends; the others check which
 * responses, short bodies and paths it refuses.
 */
package storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Remote file reads over WebDAV: Range from the offset and Basic auth, on a loopback server. */
public class WebDavReadTest {
    private final MockWebServer server = new MockWebServer();

    @Before public void start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After public void stop() throws IOException {
        server.shutdown();
    }

    private RemoteFile file(long size) {
        // The password holds a non-ASCII character and the path a space, so the test covers UTF-8
        // Basic credentials and percent-encoding of the request path.
        return new RemoteFile(new ConnectionConfig("webdav", "127.0.0.1", server.getPort(), "ann", "p\u00e4ss", "/dav/", "", "", false, false, ""), "films/a b.mp4", size);
    }

    @Test public void readsFromOffsetWithRangeAndBasicAuth() throws Exception {
        // 206 with bytes 4-9/10 matches a read from offset 4 of a 10-byte file: 6 bytes, "456789".
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 4-9/10").setBody("456789"));
        RemoteFile remote = file(10);
        try (InputStream in = remote.openStream(4)) {
            assertArrayEquals("456789".getBytes(StandardCharsets.US_ASCII), in.readAllBytes());
        }
        RecordedRequest request = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("/dav/films/a%20b.mp4", request.getPath());
        assertEquals("bytes=4-", request.getHeader("Range"));
        assertEquals(Credentials.basic("ann", "p\u00e4ss", StandardCharsets.UTF_8), request.getHeader("Authorization"));
    }

    @Test public void refusesIgnoredRangeWrongRangeAndAuthFailure() {
        // A 200 to a ranged request would start at byte 0, not at the offset.
        server.enqueue(new MockResponse().setResponseCode(200).setBody("0123456789"));
        // The three queued responses are used in order by the three calls below: a 200 to a ranged
        // request, a 206 starting at 0 instead of 4, then 401 at offset 0.
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-9/10").setBody("0123456789"));
        server.enqueue(new MockResponse().setResponseCode(401));
        assertThrows(IOException.class, () -> file(10).openStream(4));
        assertThrows(IOException.class, () -> file(10).openStream(4));
        assertThrows(IOException.class, () -> file(10).openStream(0));
    }

    @Test public void shortBodyFailsAndPathsLeavingTheRootAreRefused() throws Exception {
        // A 200 is accepted at offset 0, so openStream succeeds, but the body holds 5 bytes where
        // the file size is 10, and reading to the end throws.
        server.enqueue(new MockResponse().setResponseCode(200).setBody("01234"));
        try (InputStream in = file(10).openStream(0)) {
            assertThrows(IOException.class, in::readAllBytes);
        }
        // The ".." segments climb above the root, and the constructor throws before any
        // connection, so port 1 is never contacted.
        assertThrows(IllegalArgumentException.class, () -> new RemoteFile(new ConnectionConfig("webdav", "127.0.0.1", 1, "", "", "", "", "", false, false, ""), "a/../../etc/passwd", 1));
    }
}
