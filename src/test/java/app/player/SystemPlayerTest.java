/*
 * Exercises SystemPlayer against Robolectric's shadow MediaPlayer, told to treat every source as 4
 * s long after 100 ms of preparation, so states and positions follow the virtual clock. A listener
 * appends each reported state name to states so a test can check the order of transitions, and
 * each test releases the player and shuts down the LoopbackMedia server afterwards. The last test
 * also opens the engine's own loopback LocalMediaServer, read through reflection, and checks its
 * Range, HEAD and shutdown answers.
 */
package app.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The system engine, its loopback LocalMediaServer, and MediaPlayer's states. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SystemPlayerTest {
	private LoopbackMedia media;
	private SystemPlayer player;
	private final List<String> states = new ArrayList<>();

	@Before
	public void start() throws Exception {
		media = new LoopbackMedia(4, null);
		// MediaPlayer is Robolectric's shadow: any loopback source "plays" 4 s after 100 ms of preparation.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 100));
		player = new SystemPlayer(RuntimeEnvironment.getApplication());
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

	/**
	 * The 5 s connect and read timeouts make a request to a dead or stuck server fail instead of
	 * blocking the test.
	 */
	private static HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		return connection;
	}

	@Test
	public void loadsPlaysPausesSeeksAndStops() throws Exception {
		player.load(new Playable("m1", media.url("a.wav"), "audio/wav", 0, "", "", true, false, false, null));
		// loading is reported inside load itself, before preparation starts.
		assertEquals("loading", states.get(0));
		assertTrue(states.toString(), LoopbackMedia.await(() -> "playing".equals(player.getState().state)));
		assertEquals(4000, player.getState().duration);
		assertTrue(player.getState().seekable);
		player.pause();
		assertEquals("paused", player.getState().state);
		player.seekTo(2500);
		// The seek's position is polled because it is reached only after the looper runs.
		assertTrue(LoopbackMedia.await(() -> player.getState().position == 2500));
		// Seeks past the end are held at the duration.
		player.seekTo(9000);
		assertTrue(LoopbackMedia.await(() -> player.getState().position == 4000));
		player.stop();
		assertEquals("stopped", player.getState().state);
		assertEquals(0, player.getState().position);
		// play after stop starts a fresh load rather than resuming, so the state is loading at
		// once.
		player.play();
		assertEquals("loading", player.getState().state);
	}

	@Test
	public void aSourceThatFailsEndsInError() throws Exception {
		String url = media.url("missing.wav");
		// The IOException is registered for exactly this URI, so the shadow player fails only the
		// missing.wav source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.parse(url)), new IOException("not found"));
		player.load(new Playable("m1", url, "audio/wav", 0, "", "", true, false, false, null));
		// Both states arrive within load, with no looper run, so the failure is reported
		// synchronously.
		assertEquals(Arrays.asList("loading", "error"), states);
	}

	@Test
	public void aRemoteFileIsServedOnLoopbackWithRanges() throws Exception {
		player.load(new Playable("m2", "a.wav", "audio/wav", 0, "", "", false, false, false, media.remoteFile()));
		assertTrue(LoopbackMedia.await(() -> "playing".equals(player.getState().state)));
		// MediaPlayer was given the loopback server, which reads the remote file from the asked offset.
		java.lang.reflect.Field source = SystemPlayer.class.getDeclaredField("dataSource");
		source.setAccessible(true);
		URL url = new URL(((LocalMediaServer) source.get(player)).url);
		assertEquals("127.0.0.1", url.getHost());
		HttpURLConnection ranged = open(url);
		// A request from byte 100 must get 206, a Content-Range ending at the last byte, and the
		// same bytes as the source file.
		ranged.setRequestProperty("Range", "bytes=100-");
		assertEquals(206, ranged.getResponseCode());
		assertEquals("bytes 100-" + (media.wav.length - 1) + "/" + media.wav.length, ranged.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(media.wav, 100, media.wav.length), ranged.getInputStream().readAllBytes());
		HttpURLConnection head = open(url);
		head.setRequestMethod("HEAD");
		assertEquals(200, head.getResponseCode());
		assertEquals(media.wav.length, head.getContentLengthLong());
		// A range past the end is refused, and stop closes the server.
		HttpURLConnection past = open(url);
		past.setRequestProperty("Range", "bytes=" + media.wav.length + "-");
		assertEquals(416, past.getResponseCode());
		player.stop();
		try {
			(open(url)).getResponseCode();
			throw new AssertionError("server still open");
		} catch (IOException expected) {
		}
	}
}
