/*
 * Runs RemoteDownloadJob against a local MockWebServer acting as WebDAV storage and watches the
 * JSON progress events that TransferManager passes to its sink. The sink only queues events, and
 * last() drains them until a terminal state arrives. One test serves the whole body and expects a
 * complete event with a saved uri. The other throttles the body, cancels mid-read and expects a
 * failed event, no leftover cache file and a cleared current job.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import storage.RemoteFile;

/** The remote-storage download job (FILE_REMOTE): progress to the sink, saving, and cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteDownloadTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled by the manager's progress callback, which may run on the job's thread; the blocking
     * queue hands the events across threads to the test.
     */
    private final LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    private TransferManager manager;

    @Before public void start() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The callback returns Unit.INSTANCE because the sink is a Kotlin function type.
        manager = new TransferManager(RuntimeEnvironment.getApplication(), progress -> { events.add(progress); return Unit.INSTANCE; });
    }

    @After public void stop() throws Exception {
        manager.close();
        server.shutdown();
    }

    private void submit(String id, long size) throws Exception {
        // As PacketHandler starts a FILE_REMOTE payload.
        RemoteFile remote = CastFeature.parseStorage(new JSONObject().put("path", "notes.pdf").put("size", size).put("storage", new JSONObject()
                .put("protocol", "webdav").put("host", "127.0.0.1").put("port", server.getPort()).put("username", "u").put("password", "p").put("root", "").put("secure", false)));
        // The job is made the manager's current one before it runs on the manager's executor; both
        // tests later expect the job to have cleared it.
        TransferManager.TransferJob job = manager.currentJob = new TransferManager.TransferJob(id);
        manager.executor.execute(new RemoteDownloadJob(job, manager, remote, "notes.pdf", "application/pdf", id, "s1"));
    }

    /**
     * Skips progress events until one whose state is complete or failed. Returns null when a
     * single poll waits the given seconds with nothing, so the total wait can add up across many
     * events.
     */
    private JSONObject last(int seconds) throws InterruptedException {
        while (true) {
            JSONObject event = events.poll(seconds, TimeUnit.SECONDS);
            if (event == null || event.optString("state").matches("complete|failed")) return event;
        }
    }

    @Test public void downloadsAndSaves() throws Exception {
        // 200,000 zero bytes, matching the size passed to submit, so received can be checked
        // against it.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[200_000])));
        submit("t1", 200_000);
        JSONObject done = last(20);
        assertEquals("complete", done.getString("state"));
        assertEquals(200_000, done.getLong("received"));
        assertEquals("t1", done.getString("transferId"));
        assertNotEquals("", done.getString("uri"));
        assertNull(manager.currentJob);
    }

    @Test public void cancelClosesTheBlockedStreamAndCleansUp() throws Exception {
        // throttleBody sends 1024 bytes, then pauses 4 s before each further 1024.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[200_000])).throttleBody(1024, 4, TimeUnit.SECONDS));
        submit("t2", 200_000);
        // Waits until the job's request reaches the server, so the cancel below lands
        // mid-download.
        server.takeRequest(10, TimeUnit.SECONDS);
        // Let the job take the first chunk and block on the next read.
        Thread.sleep(1000);
        manager.cancel("t2");
        // The next chunk comes 4 s after the first: only a cancel that closes the blocked stream ends the job sooner.
        // (MockWebServer's shutdown waits at most 5 s for that sleeping writer.)
        JSONObject done = last(2);
        assertEquals("failed", done.getString("state"));
        assertEquals("", done.getString("uri"));
        assertNull(manager.currentJob);
        File[] parts = RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.startsWith("remote-"));
        assertFalse(parts != null && parts.length > 0);
    }
}
