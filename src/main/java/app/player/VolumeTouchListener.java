/*
 * Turns touches on the player area into volume changes and control toggles, keeping per-gesture
 * state in shared Ref holders. A down event records the start Y and volume and stops parents from
 * intercepting. A move computes the new volume. An up or cancel restores interception and resumes
 * auto-hiding; on up it also sends the final volume or handles a tap.
 */
package app.player;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class VolumeTouchListener implements View.OnTouchListener {
	public final Ref.FloatRef startY;
	public final Ref.FloatRef initialVolume;
	public final PlaybackControlView owner;
	public final Ref.BooleanRef changed;
	public final Ref.LongRef lastSent;
	public final Ref.FloatRef value;

	public VolumeTouchListener(Ref.FloatRef startY, Ref.FloatRef initialVolume, PlaybackControlView owner, Ref.BooleanRef changed, Ref.LongRef lastSent, Ref.FloatRef value) {
		this.startY = startY;
		this.initialVolume = initialVolume;
		this.owner = owner;
		this.changed = changed;
		this.lastSent = lastSent;
		this.value = value;
	}

	// A vertical drag changes the volume; a tap without dragging toggles the controls.
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		try {
			int action = event.getActionMasked();
			if (action != 0) {
				if (action != 1) {
					if (action != 2) {
						if (action != 3) return true;
					} else {
						// An upward drag raises the volume, scaled by the view height. Example:
						// height 400 and a 60 px drag up from 0.5 give delta 0.15 and value 0.65.
						// Drags under 0.03 of the height, 12 px here, are ignored.
						float dy = startY.element - event.getY();
						int h = v.getHeight();
						float delta = dy / (h < 1 ? 1f : h);
						if (Math.abs(delta) > 0.03f) {
							changed.element = true;
							value.element = RangesKt.coerceIn(initialVolume.element + delta, 0f, 1f);
							owner.showVolume(value.element);
							if (owner.localVolumePreview) owner.player.setVolume(value.element);
							// Throttle volume commands while dragging.
							if (SystemClock.elapsedRealtime() - lastSent.element >= 150) {
								lastSent.element = SystemClock.elapsedRealtime();
								owner.onCommand.invoke("SET_VOLUME", new JSONObject().put("volume", Float.valueOf(value.element)));
							}
						}
						return true;
					}
				}
				owner.keepPosition = false;
				v.getParent().requestDisallowInterceptTouchEvent(false);
				if (changed.element && event.getActionMasked() == 1) {
					// Sent on up regardless of the throttle, so the last value is not lost between
					// throttled sends.
					owner.onCommand.invoke("SET_VOLUME", new JSONObject().put("volume", Float.valueOf(value.element)));
				}
				if (Objects.equals(owner.state.state, "playing")) {
					var task = owner.hideControlsTask;
					owner.removeCallbacks(task);
					owner.postDelayed(task, 5000);
				}
				// A tap is an up without a drag; a cancelled gesture is no tap.
				if (!changed.element && event.getActionMasked() == 1) {
					v.performClick();
					View view = owner.controlsContainer;
					if (view.getVisibility() == 0 && Objects.equals(owner.state.state, "playing")) view.setVisibility(8);
					else owner.showControlsTemporarily();
				}
				return true;
			}
			startY.element = event.getY();
			initialVolume.element = owner.state.volume;
			changed.element = false;
			// While this is true during the gesture, ControlsHider does not hide the controls.
			owner.keepPosition = true;
			// Zero makes the first move past the threshold send a command at once.
			lastSent.element = 0;
			v.getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		} catch (JSONException e) {
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
