/*
 * Runs every 500 ms on an ExoMediaPlayer's main handler. It marks a still image as ended once its
 * position reaches its duration and passes the current state to the state listener. It stops at
 * the first run after release.
 */
package app.player;

public final class ProgressUpdater implements Runnable {
	public final ExoMediaPlayer player;

	public ProgressUpdater(ExoMediaPlayer owner) {
		player = owner;
	}

	@Override
	public void run() {
		var activePlayer = player;
		if (activePlayer.released) return;
		// Still images end once their display duration has passed.
		if (activePlayer.isImage() &&
			activePlayer.getDuration() > 0 &&
			"playing".equals(activePlayer.state) &&
			activePlayer.getPosition() >= activePlayer.getDuration()
		) {
			activePlayer.positionOffsetMs = activePlayer.getDuration();
			activePlayer.state = "ended";
		}
		activePlayer.stateListener.invoke(activePlayer.getState());
		activePlayer.mainHandler.postDelayed(this, 500);
	}
}
