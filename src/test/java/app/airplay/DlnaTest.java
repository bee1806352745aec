package app.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.selvivia.dst.DlnaNative;
import com.selvivia.dst.PlaybackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

import app.dispatch.DispatchTask;
import app.player.PlaybackState;
import kotlin.Unit;
import kotlin.jvm.internal.Ref;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The DLNA renderer from the point where DlnaController.start has passed the signature check; the
 * control point is played through DlnaNative.onCommand, as the native stack calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaTest {
    private static final String METADATA = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><item>"
            + "<dc:title>Holiday</dc:title><dc:date>2024-05-17</dc:date><res protocolInfo=\"http-get:*:video/mp4:*\">x</res></item></DIDL-Lite>";
    private Application app;
    private DlnaNative dlna;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DlnaController.activity = new java.lang.ref.WeakReference<>(null);
        ShadowSettings.setCanDrawOverlays(true);
        server = new MockWebServer();
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // What DlnaController.start does once the signature check has passed.
        DlnaController.running = true;
        Ref.ObjectRef<DlnaNative> ref = new Ref.ObjectRef<>();
        dlna = new DlnaNative((command, url, metadata, value, generation) -> {
            DlnaController.mainHandler.post(new DlnaCommandTask(ref, command, url, metadata, value, generation));
            return Unit.INSTANCE;
        });
        ref.element = dlna;
        DlnaController.INSTANCE.setDlnaNative(dlna);
        new DispatchTask(ref, "dst_Den (DLNA)", "uuid-1", 12).run();
    }

    @After
    public void tearDown() throws Exception {
        DlnaController.teardown();
        settle();
        server.shutdown();
    }

    private static void settle() throws Exception {
        DlnaController.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(String command, String url, String metadata, long value, long generation) throws Exception {
        dlna.onCommand(command, url, metadata, value, generation);
        settle();
    }

    @Test
    public void playsTheUriWithItsTitleAndReportsStatus() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Disposition", "attachment; filename=\"clip.mp4\"").setBody("x"));
        String url = server.url("/media/clip.mp4").toString();
        command("SET_URI", url, METADATA, 0, 7);
        assertEquals("bytes=0-0", server.takeRequest(5, TimeUnit.SECONDS).getHeader("Range"));
        settle();
        assertEquals("Holiday.mp4", DlnaController.INSTANCE.getSession().name);

        command("PLAY", "", "", 0, 7);
        PlaybackSession session = DlnaController.INSTANCE.getListener();
        assertNotNull(session);
        assertTrue(DlnaController.active);
        Intent screen = CastFixtures.nextPlaybackScreen(app);
        assertEquals(session.id, screen.getStringExtra("session"));
        assertEquals(url, session.current.item.url);
        assertEquals("Holiday.mp4", session.current.name);

        // Until the screen attaches, the player commands wait in the session.
        command("PAUSE", "", "", 0, 7);
        command("SEEK", "", "", 42000, 7);
        assertEquals("PAUSE", session.queue.get(0).getFirst());
        assertEquals("SEEK", session.queue.get(1).getFirst());
        assertEquals(42000L, session.queue.get(1).getSecond().getLong("positionMs"));
        // A command for an older SET_URI is dropped.
        command("PAUSE", "", "", 0, 6);
        assertEquals(2, session.queue.size());
        // The screen shows the item's date alone.
        assertEquals("2024-05-17", Robolectric.buildActivity(PlaybackActivity.class, screen).setup().get().panel.getDetailsView().getText().toString());

        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        command("SET_VOLUME", "", "", 50, 7);
        assertEquals(max * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        command("SET_MUTE", "", "", 1, 7);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        command("SET_MUTE", "", "", 0, 7);
        assertEquals(max * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The player's state is what the renderer reports.
        session.sendState(session.current.playId, new PlaybackState(session.current.item.id, "playing", 5000L, 60000L, 1f, 0L, true));
        assertEquals("playing", DlnaController.state);
        assertEquals(5000L, DlnaController.position);
        assertEquals(60000L, DlnaController.totalTime);
        session.sendState(session.current.playId, new PlaybackState(session.current.item.id, "ended", 60000L, 60000L, 1f, 0L, true));
        assertFalse(DlnaController.active);

        command("STOP", "", "", 0, 7);
        assertEquals("stopped", DlnaController.state);
        assertNull(session.current);
    }

    @Test
    public void badUriFailsAndAFileNameReplacesTheGenericName() throws Exception {
        command("SET_URI", "ftp://127.0.0.1/clip.mp4", "", 0, 3);
        assertEquals("error", DlnaController.state);
        assertNull(DlnaController.INSTANCE.getSession());
        command("PLAY", "", "", 0, 3);
        assertEquals("error", DlnaController.state);
        assertFalse(DlnaController.active);

        // The headers are held back, so the generic name shows until the metadata fetch ends.
        server.enqueue(new MockResponse().setHeader("Content-Disposition", "inline; filename*=UTF-8''f%C3%A9te.mp4").setBody("x")
                .setHeadersDelay(1, TimeUnit.SECONDS));
        command("SET_URI", server.url("/v/12345").toString(), "", 0, 8);
        assertEquals("DLNA video", DlnaController.INSTANCE.getSession().name);
        server.takeRequest(5, TimeUnit.SECONDS);
        DlnaController.INSTANCE.getPendingTask().get(5, TimeUnit.SECONDS);
        settle();
        assertEquals("f\u00e9te.mp4", DlnaController.INSTANCE.getSession().name);
    }
}
