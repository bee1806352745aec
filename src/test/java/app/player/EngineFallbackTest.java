package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import app.airplay.PlaybackSettings;

import java.util.ArrayList;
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

/** Job 18: a failing system engine hands the item to ExoPlayer at the last position. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineFallbackTest {
	private LoopbackMedia media;
	private PlaybackSettings.SwitchablePlayer player;

	@Before
	public void start() throws Exception {
		media = new LoopbackMedia(30, null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 100));
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("playback", 0).edit().putString("player", "system").commit();
		player = new PlaybackSettings.SwitchablePlayer(app);
	}

	@After
	public void stop() throws Exception {
		player.release();
		media.close();
	}

	@Test
	public void aSystemEngineErrorResumesOnExoPlayerAtTheLastPosition() throws Exception {
		player.load(new Playable("m1", media.url("a.wav"), "audio/wav", 0, "", "", true, false, false, null));
		SystemPlayer system = (SystemPlayer) player.engine;
		assertTrue(LoopbackMedia.await(() -> "playing".equals(player.getState().state)));
		player.seekTo(12_000);
		assertTrue(LoopbackMedia.await(() -> player.positionMs >= 12_000));
		long last = player.positionMs;
		List<PlaybackState> after = new ArrayList<>();
		player.addStateListener(state -> {
			after.add(state);
			return Unit.INSTANCE;
		});
		shadowOf(system.mediaPlayer).invokeErrorListener(1, -1004);
		assertTrue(LoopbackMedia.await(() -> player.engine instanceof ExoMediaPlayer && after.stream().anyMatch(s -> s.state.equals("playing"))));
		// The error itself is not reported; ExoPlayer starts the same item where the system engine was.
		PlaybackState resumed = after.stream().filter(s -> s.state.equals("playing")).findFirst().get();
		assertEquals("m1", resumed.id);
		assertTrue(after.stream().noneMatch(s -> s.state.equals("error")));
		assertTrue(resumed.position + " vs " + last, Math.abs(resumed.position - last) < 1000);
	}
}
