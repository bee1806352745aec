/*
 * The set of operations each player implementation offers to the playback controls: loading a
 * Playable, play, pause, seek, volume, stop and release, exposing its view and state, reporting
 * state changes, and listing and selecting audio tracks.
 */
package app.player;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import mirror.decode.FpsCounter;

import java.util.List;

public interface PlayerBackend {
	void load(Playable item);

	void play();

	void pause();

	void seekTo(long positionMs);

	void setVolume(float volume);

	void stop();

	void release();

	View getView();

	void addStateListener(Function1<? super PlaybackState, Unit> listener);

	PlaybackState getState();

	List<AudioTrackOption> getAudioTracks();

	boolean selectAudioTrack(String id);

	String getAudioTrackId();

	boolean isReady();

	FpsCounter.Snapshot getRenderer();
}
