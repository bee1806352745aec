package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import app.tls.TlsIdentityFactory;
import kotlin.Unit;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import storage.ConnectionConfig;
import storage.RemoteFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 17: the ExoPlayer engine plays a file served on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExoMediaPlayerTest {
	private LoopbackMedia media;
	private ExoMediaPlayer player;
	private final List<String> states = new ArrayList<>();

	@Before
	public void start() throws Exception {
		media = new LoopbackMedia(30, null);
		player = new ExoMediaPlayer(RuntimeEnvironment.getApplication());
		player.addStateListener(state -> {
			states.add(state.state);
			return Unit.INSTANCE;
		});
	}

	@After
	public void stop() throws Exception {
		player.release();
		media.close();
	}

	private static Playable item(String url) {
		return new Playable("m1", url, "audio/wav", 0, "", "", true, false, false, null);
	}

	@Test
	public void loadsPlaysPausesSeeksAndStops() throws Exception {
		player.load(item(media.url("a.wav")));
		assertEquals("loading", states.get(0));
		assertTrue(states.toString(), LoopbackMedia.await(() -> "playing".equals(player.getState().state)));
		PlaybackState playing = player.getState();
		assertEquals("m1", playing.id);
		assertEquals(30_000, playing.duration);
		assertTrue(playing.seekable);
		// No video track: the engine reports audio-only.
		assertTrue(player.isReady());
		// Pause and seek act at once; Robolectric's AudioTrack takes the audio without a clock,
		// so nothing waits on playback time here.
		player.pause();
		assertEquals("paused", player.getState().state);
		player.seekTo(2500);
		assertEquals(2500, player.getState().position);
		player.stop();
		assertEquals("stopped", player.getState().state);
		assertEquals(0, player.getState().position);
	}

	@Test
	public void ownHttpsPlaysOnlyWithThePinnedCertificate() throws Exception {
		HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
		LoopbackMedia secure = new LoopbackMedia(1, new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
		try {
			String pin = TlsIdentityFactory.fingerprint(certificate.certificate());
			player.load(new Playable("m1", secure.url("a.wav"), "audio/wav", 0, "11:" + pin.substring(2), "127.0.0.1", false, false, false, null));
			assertTrue(LoopbackMedia.await(() -> "error".equals(player.getState().state)));
			player.load(new Playable("m2", secure.url("a.wav"), "audio/wav", 0, pin.toUpperCase(), "127.0.0.1", false, false, false, null));
			assertTrue(LoopbackMedia.await(() -> "playing".equals(player.getState().state)));
			assertEquals(1000, player.getState().duration);
		} finally {
			secure.close();
		}
	}

	@Test
	public void aRemoteStorageFilePlaysFromItsServer() throws Exception {
		RemoteFile file = new RemoteFile(new ConnectionConfig("webdav", "127.0.0.1", media.server.getPort(), "u", "p", "/", "", "", false, false, ""), "a.wav", media.wav.length);
		player.load(new Playable("m3", "a.wav", "audio/wav", 0, "", "", false, false, false, file));
		assertTrue(states.toString(), LoopbackMedia.await(() -> "playing".equals(player.getState().state)));
		assertEquals(30_000, player.getState().duration);
	}

	@Test
	public void aMissingFileEndsInError() throws Exception {
		player.load(item(media.url("missing.wav")));
		assertTrue(LoopbackMedia.await(() -> "error".equals(player.getState().state)));
		// An item that failed reloads on play.
		player.play();
		assertEquals("loading", player.getState().state);
		assertFalse(states.isEmpty());
	}
}
