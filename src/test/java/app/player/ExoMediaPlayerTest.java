/*
 * Runs the real ExoPlayer engine under Robolectric against files from LoopbackMedia: a 30 s WAV
 * over HTTP, a 1 s WAV over HTTPS with a pinned certificate, the same file reached as WebDAV
 * storage, and PNG images served by a replaced dispatcher. Setup turns off the audio renderers
 * through the engine's track selector, so playback time follows Robolectric's clock, and records
 * each state the engine reports. Most checks poll with LoopbackMedia.await, which advances the
 * main looper while the server threads answer.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import app.tls.TlsIdentityFactory;
import com.google.android.exoplayer2.C;
import kotlin.Unit;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The ExoPlayer engine plays a file served on loopback. */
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
		// Robolectric's AudioTrack takes any amount of audio at once, so with the audio renderer on
		// a file would end as soon as it loads. With it off, ExoPlayer keeps time on its own clock,
		// which runs on Robolectric's clock.
		for (int i = 0; i < player.getExoPlayer().getRendererCount(); i++) {
			// setRendererDisabled takes a renderer index, so the loop finds the audio renderer by
			// its type instead of assuming its position.
			if (player.getExoPlayer().getRendererType(i) == C.TRACK_TYPE_AUDIO) {
				player.getTrackSelector().setParameters(player.getTrackSelector().buildUponParameters().setRendererDisabled(i, true));
			}
		}
		// The listener is a Kotlin function type, so the lambda has to return Unit.INSTANCE.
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
		// loading is reported inside load itself, before any data arrives.
		assertEquals("loading", states.get(0));
		assertTrue(states.toString(), LoopbackMedia.await(() -> "playing".equals(player.getState().state)));
		PlaybackState playing = player.getState();
		assertEquals("m1", playing.id);
		// 30_000 ms matches the 30 s file that setup builds.
		assertEquals(30_000, playing.duration);
		assertTrue(playing.seekable);
		// No video track: the engine reports audio-only.
		assertTrue(player.isReady());
		player.pause();
		// pause, seekTo and stop change the state at once, so these are checked without polling.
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
			// The fifth argument carries the pin; here its first two characters are replaced with
			// "11", and the test expects this load to fail.
			player.load(new Playable("m1", secure.url("a.wav"), "audio/wav", 0, "11:" + pin.substring(2), "127.0.0.1", false, false, false, null));
			assertTrue(LoopbackMedia.await(() -> "error".equals(player.getState().state)));
			// The exact fingerprint in upper case plays, so the pin comparison ignores case.
			player.load(new Playable("m2", secure.url("a.wav"), "audio/wav", 0, pin.toUpperCase(), "127.0.0.1", false, false, false, null));
			assertTrue(LoopbackMedia.await(() -> "playing".equals(player.getState().state)));
			// The HTTPS server was built with 1 second of audio, hence 1000 ms.
			assertEquals(1000, player.getState().duration);
		} finally {
			secure.close();
		}
	}

	@Test
	public void aRemoteStorageFilePlaysFromItsServer() throws Exception {
		// The URL is only the file name; the last argument, a RemoteFile on the loopback WebDAV
		// server, says where the file lives.
		player.load(new Playable("m3", "a.wav", "audio/wav", 0, "", "", false, false, false, media.remoteFile()));
		assertTrue(states.toString(), LoopbackMedia.await(() -> "playing".equals(player.getState().state)));
		assertEquals(30_000, player.getState().duration);
		// Play after stop reloads the file from its server.
		player.stop();
		player.play();
		assertTrue(states.toString(), LoopbackMedia.await(() -> "playing".equals(player.getState().state)));
	}

	@Test
	public void imagesRunOnTheirOwnClockAndAMissingImageFails() throws Exception {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		// An 8 × 6 PNG made with ImageIO; only its being a valid image matters.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		media.server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
			@Override
			public okhttp3.mockwebserver.MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
				// Only a.png is served; every other path, missing.png included, gets 404.
				return request.getPath().endsWith("a.png") ? new okhttp3.mockwebserver.MockResponse().setBody(new okio.Buffer().write(png.toByteArray()))
						: new okhttp3.mockwebserver.MockResponse().setResponseCode(404);
			}
		});
		// The fourth argument, 3000, gives the image its duration, which the state then reports.
		player.load(new Playable("i1", media.url("a.png"), "image/png", 3000, "", "", true, false, false, null));
		assertEquals("loading", player.getState().state);
		assertTrue(LoopbackMedia.await(() -> "playing".equals(player.getState().state)));
		assertEquals(3000, player.getState().duration);
		// One virtual second of play before pausing puts the position between 1000 and 3000 ms.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		player.pause();
		long paused = player.getState().position;
		assertTrue(paused >= 1000 && paused < 3000);
		// While paused the image clock stands still, so another second leaves the position
		// unchanged.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(paused, player.getState().position);
		player.play();
		// The progress tick ends the image once its duration has passed.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("ended", player.getState().state);
		// The position stops at the duration rather than running past it during the extra virtual
		// time.
		assertEquals(3000, player.getState().position);
		player.load(new Playable("i2", media.url("missing.png"), "image/png", 3000, "", "", true, false, false, null));
		assertTrue(LoopbackMedia.await(() -> "error".equals(player.getState().state)));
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
