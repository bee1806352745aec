/*
 * Immutable snapshot of a player's state: media id, a state string such as "playing" or "ended",
 * position, duration, volume, buffered amount and whether seeking is possible. Value equality
 * covers all seven fields.
 */
package app.player;

import java.util.Objects;

public final class PlaybackState {
	public final String id;
	public final String state;
	public final long position;
	public final long duration;
	public final float volume;
	public final long buffered;
	public final boolean seekable;

	public PlaybackState(String id, String state, long position, long duration, float volume, long buffered, boolean seekable) {
		this.id = id;
		this.state = state;
		this.position = position;
		this.duration = duration;
		this.volume = volume;
		this.buffered = buffered;
		this.seekable = seekable;
	}

	/**
	 * Shortcut for a state without progress data: position, duration and buffered are 0 and
	 * seekable is false.
	 */
	public PlaybackState(String id, String state, float volume) {
		this(id, state, 0L, 0L, volume, 0L, false);
	}

	@Override
	public int hashCode() {
		// Each field is folded in declaration order with the multiply-by-31 scheme.
		int result = id.hashCode();
		result = result * 31 + state.hashCode();
		result = result * 31 + Long.hashCode(position);
		result = result * 31 + Long.hashCode(duration);
		result = result * 31 + Float.hashCode(volume);
		result = result * 31 + Long.hashCode(buffered);
		return result * 31 + (seekable ? 1 : 0);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof PlaybackState)) return false;
		PlaybackState that = (PlaybackState)o;
		if (!Objects.equals(id, that.id)) return false;
		if (!Objects.equals(state, that.state)) return false;
		if (position != that.position) return false;
		if (duration != that.duration) return false;
		// Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, which keeps
		// equals consistent with Float.hashCode.
		if (Float.compare(volume, that.volume) != 0) return false;
		if (buffered != that.buffered) return false;
		if (seekable != that.seekable) return false;
		return true;
	}

	@Override
	public String toString() {
		return "Playback(id=" + id + ", state=" + state + ", position=" + position + ", duration=" + duration + ", volume=" + volume + ", buffered=" + buffered + ", seekable=" + seekable + ")";
	}
}
