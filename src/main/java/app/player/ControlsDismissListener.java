/*
 * Clears the owner's dialog reference when the audio-track dialog closes, so another can open,
 * then shows the controls temporarily again.
 */
package app.player;

import android.content.DialogInterface;

public final class ControlsDismissListener implements DialogInterface.OnDismissListener {
	public final PlaybackControlView owner;

	public ControlsDismissListener(PlaybackControlView owner) {
		this.owner = owner;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		owner.dialog = null;
		owner.showControlsTemporarily();
	}
}
