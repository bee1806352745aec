package app.player;

import android.view.View;

import java.util.Objects;

public final class ControlsHider implements Runnable {
	public final int action;
	public final PlaybackControlView owner;

	public ControlsHider(PlaybackControlView owner, int action) {
		this.action = action;
		this.owner = owner;
	}

	// Action 0 hides the controls during playback; any other action hides the volume label.
	@Override
	public final void run() {
		switch (action) {
			case 0: {
				var activePlayerState = owner.state;
				// The controls stay up while paused, while the user seeks or drags the volume, and
				// while a dialog is open.
				if (Objects.equals(activePlayerState.state, "playing") && !owner.userSeeking && !owner.keepPosition && owner.dialog == null) {
					var view = owner.controlsContainer;
					boolean hasFocus = view.hasFocus();
					// 8 is GONE. Focus is read first because hiding a focused child loses its
					// focus.
					view.setVisibility(8);
					// Keep focus inside this view once the controls are hidden.
					if (hasFocus) owner.requestFocus();
				}
				return;
			}
			default:
				owner.volumeLabel.setVisibility(8);
				return;
		}
	}
}
