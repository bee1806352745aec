/*
 * Checks that when the system MediaPlayer engine reports an error, the switchable player moves the
 * same item to the ExoPlayer engine, at the position reached before the error and still set to
 * play. Setup stores "system" under "player" in the "playback" preferences before the player is
 * built, so it starts on SystemPlayer. Robolectric's shadow MediaPlayer reports every source as 30
 * s long after 100 ms of preparation.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.airplay.PlaybackSettings;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A failing system engine hands the item to ExoPlayer at the last position. */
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
		// commit writes at once, unlike apply, so the choice is stored before SwitchablePlayer is
		// created on the next line.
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
		// The position is captured before the error, so the resumed state can be compared to it
		// exactly.
		long last = player.positionMs;
		shadowOf(system.mediaPlayer).invokeErrorListener(1, -1004);
		// The error posts the switch; it runs with the tasks due now.
		shadowOf(Looper.getMainLooper()).idle();
		ExoMediaPlayer exo = (ExoMediaPlayer) player.engine;
		PlaybackState resumed = player.getState();
		assertEquals("m1", resumed.id);
		assertEquals(last, resumed.position);
		assertTrue(exo.getExoPlayer().getPlayWhenReady());
		// The audio renderer stays on here, and as ExoMediaPlayerTest notes, Robolectric can then
		// run the file straight to its end, so ended also passes.
		assertTrue(LoopbackMedia.await(() -> "playing".equals(player.getState().state) || "ended".equals(player.getState().state)));
	}
}
