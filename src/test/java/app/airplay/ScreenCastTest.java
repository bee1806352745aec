package app.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import app.player.PlaybackControlView;
import app.tls.Gate;
import app.tls.TlsIdentityFactory;
import com.selvivia.dst.PlaybackActivity;
import com.selvivia.dst.R;
import kotlin.io.FilesKt;
import mirror.decode.FpsCounter;
import mirror.decode.MirrorDecoder;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.VideoFrame;

/** A screen cast from a paired sender, played by the test on the loopback over pinned TLS. */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS serves both ends: the sender side cannot run on the platform provider here.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ScreenCastTest {
    private static final int MAGIC = 1380991821;
    private static final byte[] KEYFRAME = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, (byte) 0xe9, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80,
            0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21};
    private final ExecutorService senderThread = Executors.newSingleThreadExecutor();
    private final CountDownLatch senderDone = new CountDownLatch(1);
    private Application app;
    private ActivityController<Activity> hubController;
    private Activity hub;
    private SSLServerSocket server;
    private String fingerprint;

    /** The sender's side of one cast, run on its own thread. */
    private interface Sender {
        String run(DataInputStream in, DataOutputStream out) throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        DlnaController.activity = new java.lang.ref.WeakReference<>(null);
        hubController = Robolectric.buildActivity(Activity.class).setup();
        hub = hubController.get();
        // The sender presents the app's own stored identity; the link state pins its fingerprint.
        TlsIdentityFactory.createSslContext(app, "00");
        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(FilesKt.readBytes(new File(app.getFilesDir(), "cast-identity.crt"))));
        fingerprint = TlsIdentityFactory.fingerprint(certificate);
        SSLContext context = TlsIdentityFactory.createSslContext(app, fingerprint);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        // An H.264 decoder for the negotiation's codec check and the decoding.
        CastFixtures.addAvcDecoder(1920, 1920, bytes -> { });
    }

    @After
    public void tearDown() throws Exception {
        senderDone.countDown();
        CastManager.stopSession(null);
        senderThread.shutdown();
        senderThread.awaitTermination(10, TimeUnit.SECONDS);
        server.close();
        hubController.pause().stop().destroy();
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
    }

    /** Runs the sender's side on its own thread; its answer completes as soon as body returns. */
    private CompletableFuture<String> sender(Sender body) {
        CompletableFuture<String> answer = new CompletableFuture<>();
        senderThread.execute(() -> {
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                socket.setSoTimeout(10000);
                answer.complete(body.run(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream())));
                // The link stays open until the test is done with the session.
                senderDone.await(10, TimeUnit.SECONDS);
            } catch (Throwable e) {
                answer.completeExceptionally(e);
            }
        });
        return answer;
    }

    private void start(boolean audioOnly, boolean legacy) throws Exception {
        JSONObject link = new JSONObject().put("sessionId", "link-1").put("remoteHost", "127.0.0.1").put("fingerprint", fingerprint);
        JSONObject message = new JSONObject().put("type", "CAST_START").put("payload",
                new JSONObject().put("streamId", "stream-1").put("port", server.getLocalPort()).put("audioOnly", audioOnly).put("legacy", legacy));
        assertEquals(Boolean.TRUE, CastManager.handleMessage(hub, message, link));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static void packet(DataOutputStream out, DataInputStream in, int type, long time, byte[] data) throws Exception {
        out.writeInt(type);
        out.writeLong(time);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
        // Every packet is answered with the marker.
        assertEquals(MAGIC, in.readInt());
    }

    @Test
    public void castNegotiatesAVideoOptionAndItsPacketsReachTheDecoder() throws Exception {
        CompletableFuture<String> sent = sender((in, out) -> {
            assertEquals(MAGIC, in.readInt());
            assertEquals(3, in.readInt());
            String ids = in.readUTF() + "/" + in.readUTF();
            // Options: 720p30 H.264, and 1080p60 HEVC, which the receiver has no decoder for.
            out.writeInt(MAGIC);
            out.writeInt(2);
            for (int value : new int[]{720, 1280, 720, 30, 1, 4000000, 1080, 1920, 1080, 60, 2, 8000000}) {
                out.writeInt(value);
            }
            // AAC-LC offered; no AAC decoder here, so the answer is no audio.
            out.writeInt(1);
            out.flush();
            String answer = ids + " option=" + in.readInt() + " audio=" + in.readInt();
            out.writeInt(MAGIC);
            out.writeInt(0);
            out.flush();
            packet(out, in, 1, 1000L, KEYFRAME);
            // Turned to portrait.
            packet(out, in, 5, 0L, java.nio.ByteBuffer.allocate(8).putInt(720).putInt(1280).array());
            return answer;
        });
        start(false, false);
        assertEquals("link-1/stream-1 option=0 audio=0", sent.get(10, TimeUnit.SECONDS));
        CastSession session = CastManager.activeSession;
        MirrorDecoder decoder = session.audioPlayer;
        waitFor(() -> decoder.videoPackets == 1);
        assertEquals("stream-1", CastFixtures.nextPlaybackScreen(app).getStringExtra("streamId"));
        // The turned size reaches the session, so the screen's ratio follows it.
        waitFor(() -> session.videoWidth == 720 && session.videoHeight == 1280);

        // The sender stops the cast.
        assertEquals(Boolean.TRUE, CastManager.handleMessage(hub, new JSONObject().put("type", "CAST_STOP")
                .put("payload", new JSONObject().put("streamId", "stream-1")), null));
        assertNull(CastManager.activeSession);
        assertTrue(decoder.stopped.get());
    }

    @Test
    public void audioOnlyCastPlaysAndAnswersItsControls() throws Exception {
        CompletableFuture<String> sent = sender((in, out) -> {
            assertEquals(MAGIC, in.readInt());
            assertEquals(3, in.readInt());
            in.readUTF();
            in.readUTF();
            out.writeInt(MAGIC);
            // PCM offered.
            out.writeInt(2);
            out.flush();
            int mode = in.readInt();
            packet(out, in, 3, 1000L, new byte[4096]);
            return "audio=" + mode;
        });
        start(true, false);
        assertEquals("audio=2", sent.get(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        CastSession session = CastManager.activeSession;
        Intent screen = CastFixtures.nextPlaybackScreen(app);
        assertEquals("stream-1", screen.getStringExtra("streamId"));
        MirrorDecoder decoder = session.audioPlayer;
        waitFor(() -> decoder.audioTrack != null);

        // The audio-only screen's panel drives the session through RemotePlaybackController.
        PlaybackControlView panel = Robolectric.buildActivity(PlaybackActivity.class, screen).setup().get().panel;
        RemotePlaybackController controller = (RemotePlaybackController) panel.player;
        assertEquals("playing", controller.getState().state);
        panel.getPlayButton().performClick();
        assertEquals("paused", controller.getState().state);
        waitFor(() -> decoder.volume == 0f);
        // The second press resumes, and the button offers Pause again.
        panel.getPlayButton().performClick();
        assertEquals("playing", controller.getState().state);
        assertEquals(app.getString(R.string.player_pause), panel.getPlayButton().getText().toString());
        controller.setVolume(0.5f);
        waitFor(() -> decoder.volume == 0.5f);
        controller.stop();
        assertNull(CastManager.activeSession);
        assertEquals("stopped", controller.getState().state);
    }

    @Test
    public void aCastWithNoPlayableOptionIsRefused() throws Exception {
        CompletableFuture<String> sent = sender((in, out) -> {
            in.readInt();
            in.readInt();
            in.readUTF();
            in.readUTF();
            // Only 1080p60 HEVC, which no decoder here plays.
            out.writeInt(MAGIC);
            out.writeInt(1);
            for (int value : new int[]{1080, 1920, 1080, 60, 2, 8000000}) {
                out.writeInt(value);
            }
            out.writeInt(0);
            out.flush();
            String answer = "option=" + in.readInt() + " audio=" + in.readInt();
            // The receiver closes the link after its refusal.
            return answer + " closed=" + (in.read() < 0);
        });
        start(false, false);
        assertEquals("option=-1 audio=0 closed=true", sent.get(10, TimeUnit.SECONDS));
        waitFor(() -> CastManager.activeSession == null);
    }

    /** A legacy sender: reads the receiver's ids and limits, offers H.264 video and a data channel, then reads the answer. */
    private CompletableFuture<String> startLegacy() throws Exception {
        CompletableFuture<String> sent = sender((in, out) -> {
            assertEquals(MAGIC, in.readInt());
            assertEquals(2, in.readInt());
            String limits = in.readUTF() + "/" + in.readUTF() + " " + in.readInt() + "p" + in.readInt() + " codec<=" + in.readInt();
            out.writeInt(MAGIC);
            out.writeUTF("v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 H264/90000\r\na=sendonly\r\n"
                    + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=setup:actpass\r\n");
            out.flush();
            return limits + " " + in.readUTF();
        });
        start(false, true);
        return sent;
    }

    private static VideoFrame frame(int width, int height, int rotation) {
        return new VideoFrame(new VideoFrame.Buffer() {
            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }
        }, rotation, 0);
    }

    @Test
    public void legacyCastNegotiatesWebRtcAndItsFramesReachTheScreen() throws Exception {
        String sent = startLegacy().get(10, TimeUnit.SECONDS);
        // The defaults' limits (1080 lines, 30 fps, HEVC allowed) go out; the answer turns the offer round.
        assertTrue(sent, sent.startsWith("link-1/stream-1 1080p30 codec<=2 v=0") && sent.contains("a=recvonly") && sent.contains("a=setup:active"));
        CastSession session = CastManager.activeSession;
        Gate gate = session.videoSession;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("stream-1", CastFixtures.nextPlaybackScreen(app).getStringExtra("streamId"));
        PeerConnection peer = PeerConnection.last;
        peer.remoteChannel.setState(DataChannel.State.OPEN);
        peer.remoteTrack.receive(frame(1280, 720, 0));
        // Turned to portrait.
        peer.remoteTrack.receive(frame(1280, 720, 90));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(720, session.videoWidth);
        assertEquals(1280, session.videoHeight);
        // The statistics overlay's source counts both frames at the last size.
        FpsCounter.Snapshot stats = new ResourceReleaseTask("stream-1").invoke();
        assertEquals("720x1280 video/avc 2", stats.width + "x" + stats.height + " " + stats.mime + " " + gate.fpsCounter.frames);
        assertEquals(1280, gate.renderer.frameHeight);

        assertEquals(Boolean.TRUE, CastManager.handleMessage(hub, new JSONObject().put("type", "CAST_STOP")
                .put("payload", new JSONObject().put("streamId", "stream-1")), null));
        assertNull(CastManager.activeSession);
        waitFor(() -> gate.closed.get());
    }

    @Test
    public void legacyCastEndsWhenItsDataChannelCloses() throws Exception {
        startLegacy().get(10, TimeUnit.SECONDS);
        PeerConnection.last.remoteChannel.setState(DataChannel.State.OPEN);
        PeerConnection.last.remoteChannel.setState(DataChannel.State.CLOSED);
        // The channel closes the Gate, the Gate the link, and the link's end ends the cast.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return CastManager.activeSession == null;
        });
    }
}
