package app.player;

/**
 * Posted when an image of the ExoPlayer engine cannot be loaded: the item fails with "error" if it
 * is still the one loaded under generation index.
 */
public final class FallbackTask implements Runnable {
	public final int index;
	public final int kind;
	public final ExoMediaPlayer player;

	public FallbackTask(int index, int kind, ExoMediaPlayer player) {
		this.index = index;
		this.kind = kind;
		this.player = player;
	}

	@Override
	public void run() {
		if (player.released || index != player.getLoadGeneration()) return;
		player.state = "error";
		player.stateListener.invoke(player.getState());
	}
}
