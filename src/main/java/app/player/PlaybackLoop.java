/*
 * Polls a SystemPlayer every 500 ms on its main handler. It marks a still image as ended once its
 * duration is reached, publishes the state, and reposts itself until the player is released.
 */
package app.player;

public final class PlaybackLoop implements Runnable {
	public final SystemPlayer player;

	public PlaybackLoop(SystemPlayer owner) {
		player = owner;
	}

	@Override
	public void run() {
		var activePlayer = player;
		if (activePlayer.released) return;
		// Still images end once their display duration has passed.
		if (activePlayer.isImage() && "playing".equals(activePlayer.state) && activePlayer.durationMs > 0 && activePlayer.currentPosition() >= activePlayer.durationMs) {
			activePlayer.basePositionMs = activePlayer.durationMs;
			activePlayer.state = "ended";
		}
		activePlayer.publishState();
		if (!activePlayer.released) activePlayer.mainHandler.postDelayed(this, 500);
	}
}
