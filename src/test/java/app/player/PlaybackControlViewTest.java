/*
 * Drives PlaybackControlView with clicks, a track dialog and raw touch events, checking two paths:
 * commands the panel sends out through onCommand, recorded as "TYPE payload" strings in sent, and
 * commands given to handleCommand, which reach the RecordingPlayer as strings in its calls list.
 * Setup lays the panel out at 800 × 400 inside an activity and hands it the recorder's playing
 * state at volume 0.5, so each test starts from there.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.selvivia.dst.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import mirror.decode.FpsCounter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The controls send their commands, and handleCommand applies a sender's to the player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlaybackControlViewTest {
	/** Records what the panel asks of its player. */
	static final class RecordingPlayer implements PlayerBackend {
		/**
		 * Each player method the panel calls appends a short text form such as "seek 5000", so a
		 * test can compare the whole sequence at once.
		 */
		final List<String> calls = new ArrayList<>();
		final View view;
		/**
		 * The 0.5 here is the starting volume that the drag test adds to.
		 */
		PlaybackState state = new PlaybackState("m1", "playing", 0, 60_000, 0.5f, 0, true);
		/**
		 * The current audio track is the second of the two offered, which the dialog test relies
		 * on.
		 */
		String trackId = "0:1";

		RecordingPlayer(View view) {
			this.view = view;
		}

		@Override public void load(Playable item) { calls.add("load"); }
		@Override public void play() { calls.add("play"); }
		@Override public void pause() { calls.add("pause"); }
		@Override public void seekTo(long positionMs) { calls.add("seek " + positionMs); }
		@Override public void setVolume(float volume) { calls.add("volume " + volume); }
		@Override public void stop() { calls.add("stop"); }
		@Override public void release() { calls.add("release"); }
		@Override public View getView() { return view; }
		@Override public void addStateListener(Function1<? super PlaybackState, Unit> listener) { }
		@Override public PlaybackState getState() { return state; }
		@Override public List<AudioTrackOption> getAudioTracks() { return Arrays.asList(new AudioTrackOption("0:0", "English"), new AudioTrackOption("0:1", "French")); }
		@Override public boolean selectAudioTrack(String id) { calls.add("track " + id); return true; }
		@Override public String getAudioTrackId() { return trackId; }
		@Override public boolean isReady() { return false; }
		@Override public FpsCounter.Snapshot getRenderer() { return null; }
	}

	private android.app.Activity activity;
	private RecordingPlayer player;
	private PlaybackControlView panel;
	private final List<String> sent = new ArrayList<>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		player = new RecordingPlayer(new View(activity));
		panel = new PlaybackControlView(activity, player, true, 20);
		FrameLayout holder = new FrameLayout(activity);
		holder.addView(panel, new FrameLayout.LayoutParams(800, 400));
		activity.setContentView(holder);
		// Outgoing commands are recorded instead of sent; the payload's string form is the JSON
		// text the assertions compare.
		panel.onCommand = (type, payload) -> {
			sent.add(type + " " + payload);
			return Unit.INSTANCE;
		};
		// The panel starts from the recorder's playing state, so the first play-button click sends
		// PAUSE.
		panel.updateState(player.state);
	}

	@Test
	public void buttonsSendTheirCommands() {
		panel.getPlayButton().performClick();
		panel.updateState(new PlaybackState("m1", "paused", 1000, 60_000, 0.5f, 0, true));
		// Once the state is paused, the same button sends PLAY instead.
		panel.getPlayButton().performClick();
		panel.getStopButton().performClick();
		assertEquals(Arrays.asList("PAUSE {}", "PLAY {}", "STOP {}"), sent);
		// Local mute sets the player's volume and flips the button to unmute.
		panel.extraButton.performClick();
		assertEquals("volume 0.0", player.calls.get(player.calls.size() - 1));
		assertEquals(R.string.local_audio_unmute, panel.extraButton.getTag());
		// Fullscreen moves the panel over the activity and back.
		panel.getFullscreenButton().performClick();
		assertTrue(panel.getFullscreen());
		// The first exitFullscreen leaves fullscreen and returns true; a second call, with nothing
		// to leave, returns false.
		assertTrue(panel.exitFullscreen());
		assertFalse(panel.exitFullscreen());
	}

	@Test
	public void audioTrackDialogListsAutoFirstAndSendsTheChoice() {
		panel.getTracksButton().performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		// Three rows: the Auto entry, then the two tracks from getAudioTracks in their order.
		assertEquals(3, list.getCount());
		assertEquals(activity.getString(R.string.audio_track_auto), list.getItemAtPosition(0));
		// The current track "0:1" is the second option, so the third row is checked.
		assertEquals(2, list.getCheckedItemPosition());
		// Row 1 is the first real track, 0:0; the payload names the current item, which
		// handleCommand checks before switching tracks.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("SET_AUDIO_TRACK {\"mediaId\":\"m1\",\"trackId\":\"0:0\"}", sent.get(0));
		// The dialog field is checked only after the looper has run its pending tasks.
		ShadowLooper.idleMainLooper();
		assertNull(panel.dialog);
		panel.getTracksButton().performClick();
		list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Choosing Auto sends a null trackId.
		assertEquals("SET_AUDIO_TRACK {\"mediaId\":\"m1\",\"trackId\":null}", sent.get(1));
	}

	@Test
	public void verticalDragSendsVolumeAndATapTogglesTheControls() throws Exception {
		// Child 2 is the touch layer; it is laid out by hand at the panel's size so its 400 px
		// height is known for the drag arithmetic.
		View touchLayer = panel.getChildAt(2);
		touchLayer.layout(0, 0, 800, 400);
		// Robolectric's clock starts near 0; the volume throttle counts from 0.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		long t = SystemClock.uptimeMillis();
		touchLayer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		// 60 px up on a 400 px view adds 0.15 to the starting 0.5.
		touchLayer.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 240, 0));
		touchLayer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 240, 0));
		// The move and the release each send the same SET_VOLUME, giving two identical entries.
		assertEquals(2, sent.size());
		assertEquals(0.65, new JSONObject(sent.get(0).substring("SET_VOLUME ".length())).getDouble("volume"), 0.001);
		assertEquals(sent.get(0), sent.get(1));
		assertEquals(View.VISIBLE, panel.volumeLabel.getVisibility());
		// A tap without a drag hides the controls while playing and shows them again.
		touchLayer.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_DOWN, 100, 300, 0));
		// A 1 px move between down and up still counts as a tap.
		touchLayer.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 301, 0));
		assertEquals(View.GONE, panel.controlsContainer.getVisibility());
		touchLayer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_DOWN, 100, 300, 0));
		touchLayer.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 300, 0));
		assertEquals(View.VISIBLE, panel.controlsContainer.getVisibility());
		// Taps send nothing, so the count stays at the two volume commands.
		assertEquals(2, sent.size());
	}

	@Test
	public void handleCommandAppliesTheSendersCommands() throws Exception {
		assertTrue(panel.handleCommand("PAUSE", new JSONObject()));
		assertTrue(panel.handleCommand("SEEK", new JSONObject().put("positionMs", 5000)));
		// 1.5 reaches the player as 1.0, so handleCommand holds volume at most 1.
		assertTrue(panel.handleCommand("SET_VOLUME", new JSONObject().put("volume", 1.5)));
		assertTrue(panel.handleCommand("SET_AUDIO_TRACK", new JSONObject().put("mediaId", "m1").put("trackId", "0:0")));
		assertEquals(Arrays.asList("pause", "seek 5000", "volume 1.0", "track 0:0"), player.calls);
		// Another item's track, a seek without a position and unknown commands are refused.
		assertFalse(panel.handleCommand("SET_AUDIO_TRACK", new JSONObject().put("mediaId", "m2").put("trackId", "0:0")));
		assertFalse(panel.handleCommand("SEEK", new JSONObject()));
		assertFalse(panel.handleCommand("EJECT", new JSONObject()));
		// Refused commands leave the player untouched, so calls still holds four entries.
		assertEquals(4, player.calls.size());
	}
}
