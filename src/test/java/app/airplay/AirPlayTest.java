package app.airplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.selvivia.dst.AirPlayNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.tls.NetworkInfo;
import mirror.decode.MirrorDecoder;

/**
 * The AirPlay receiver from the point where CastService has passed the signature check and turned
 * casting on; the sender is played through the callbacks the native stack calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AirPlayTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // No screen of an earlier test is the one playback opens from.
        DlnaController.activity = new java.lang.ref.WeakReference<>(null);
        // Playback screens open directly, as with the overlay permission.
        ShadowSettings.setCanDrawOverlays(true);
        app.getSharedPreferences("device", 0).edit().putString("nameSuffix", "Den").commit();
        NetworkInfo.prefs(app).edit().putInt("mirrorHeight", 720).putInt("mirrorFps", 60).putString("mirrorCodec", "h264").commit();
        AirPlayPlayback.castEnabled = true;
        AirPlayPlayback.startBridge();
        settle();
    }

    @After
    public void tearDown() throws Exception {
        AirPlayPlayback.castEnabled = false;
        AirPlayPlayback.reset();
        settle();
    }

    /** Runs what the start executor and the main thread have queued. */
    private static void settle() throws Exception {
        AirPlayPlayback.INSTANCE.getExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void onDecodeThread(MirrorDecoder decoder) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        decoder.handler.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void bridgeStartsOnTheStandInWithTheMirrorSettings() {
        assertNotNull(AirPlayPlayback.nativeBridge);
        // The hardware id is made once and kept: six bytes, the first one 2.
        byte[] hardware = Base64.decode(app.getSharedPreferences("airplay", 0).getString("hardware", ""), Base64.NO_WRAP);
        assertEquals(6, hardware.length);
        assertEquals(2, hardware[0]);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RpAirPlay")) {
            logged |= item.msg.equals("Mirror capabilities: width=1280 height=720 fps=60 hevc=false");
        }
        assertTrue(logged);
    }

    @Test
    public void mirroringOpensThePlayerAndFeedsTheDecoder() throws Exception {
        AirPlayNative bridge = AirPlayPlayback.nativeBridge;
        bridge.onEvent(1, 0, 1280, 720);
        settle();
        AirPlaySession session = AirPlayPlayback.INSTANCE.getSession();
        assertNotNull(session);
        assertEquals(session.getId(), CastFixtures.nextPlaybackScreen(app).getStringExtra("airplay"));

        MirrorDecoder decoder = session.getPlayer();
        bridge.onPacket(true, new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21}, 1000L, 1);
        onDecodeThread(decoder);
        assertEquals(1, decoder.videoPackets);

        bridge.onEvent(6, 0, 0, 0);
        settle();
        onDecodeThread(decoder);
        assertTrue(decoder.paused);
        // -20 dB (a = dB x 100) is a tenth of the full level.
        bridge.onEvent(8, -2000, 0, 0);
        settle();
        onDecodeThread(decoder);
        assertEquals(0.1f, decoder.volume, 0.001f);

        bridge.onEvent(3, 0, 0, 0);
        settle();
        assertNull(AirPlayPlayback.INSTANCE.getSession());
        assertTrue(decoder.stopped.get());
    }

    @Test
    public void urlPlaysInASessionAndReportsItsPosition() throws Exception {
        AirPlayNative bridge = AirPlayPlayback.nativeBridge;
        bridge.onUrl(0, "http://127.0.0.1:7/video.mp4", 0.25, false);
        settle();
        PlaybackSession session = AirPlayPlayback.pendingCast;
        assertNotNull(session);
        assertEquals(session.id, CastFixtures.nextPlaybackScreen(app).getStringExtra("session"));
        assertEquals("http://127.0.0.1:7/video.mp4", session.current.item.url);
        assertEquals("video.mp4", session.current.name);

        // The player's state comes back to the sender, with the quarter start applied once playing.
        session.sendState(session.current.playId, new app.player.PlaybackState(session.current.item.id, "playing", 30000L, 120000L, 1f, 0L, true));
        double[] info = bridge.playbackInfo();
        assertEquals(120.0, info[0], 0.001);
        assertEquals(30.0, info[1], 0.001);
        assertEquals(1.0, info[2], 0.001);
        assertEquals(1.0, info[6], 0.001);

        bridge.onUrl(3, "", 0, false);
        settle();
        assertNull(AirPlayPlayback.pendingCast);
    }

    @Test
    public void photoIsCachedAndShown() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        AirPlayNative bridge = AirPlayPlayback.nativeBridge;
        String uri = bridge.preparePhoto("display", "photo-1", "s1", png.toByteArray());
        assertNotNull(uri);
        File file = new File(Uri.parse(uri).getPath());
        assertArrayEquals(png.toByteArray(), java.nio.file.Files.readAllBytes(file.toPath()));
        // Not an image: refused.
        assertNull(bridge.preparePhoto("display", "photo-2", "s1", new byte[]{1, 2, 3}));

        bridge.onUrl(4, uri, 0, false);
        settle();
        PlaybackSession session = AirPlayPlayback.pendingCast;
        assertNotNull(session);
        assertEquals(session.id, CastFixtures.nextPlaybackScreen(app).getStringExtra("session"));
        assertEquals(uri, session.current.item.url);
        assertTrue(session.current.item.mime.startsWith("image/"));
        // A file outside the photo cache is not shown.
        File outside = new File(app.getFilesDir(), "other.png");
        java.nio.file.Files.write(outside.toPath(), png.toByteArray());
        bridge.onUrl(4, Uri.fromFile(outside).toString(), 0, false);
        settle();
        assertNull(AirPlayPlayback.pendingCast);
    }

    @Test
    public void unsupportedStreamsAndUrlsFailAndTheReceiverComesBack() throws Exception {
        AirPlayNative bridge = AirPlayPlayback.nativeBridge;
        // Audio codec 3 is none of 1, 2, 4, 8: the failure resets the receiver.
        bridge.onEvent(2, 3, 0, 0);
        settle();
        assertEquals("AirPlay playback failed", ShadowToast.getTextOfLatestToast());
        assertNull(AirPlayPlayback.INSTANCE.getSession());
        assertNull(AirPlayPlayback.nativeBridge);
        // ...and starts it again half a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
        AirPlayNative restarted = AirPlayPlayback.nativeBridge;
        assertNotNull(restarted);
        assertTrue(restarted != bridge);

        // A URL with user info is refused: no session opens.
        ShadowToast.reset();
        restarted.onUrl(0, "http://user:secret@127.0.0.1:7/video.mp4", 0, false);
        settle();
        assertNull(AirPlayPlayback.pendingCast);
        assertEquals("AirPlay playback failed", ShadowToast.getTextOfLatestToast());
    }
}
