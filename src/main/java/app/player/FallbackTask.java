package app.player;

/**
 * Posted when an image of the ExoPlayer engine cannot be loaded: the item fails with "error" if it
 * is still the one loaded under that generation.
 */
public final class FallbackTask implements Runnable {
	public final int generation;
	public final int kind;
	public final ExoMediaPlayer player;

	public FallbackTask(int generation, int kind, ExoMediaPlayer player) {
		this.generation = generation;
		this.kind = kind;
		this.player = player;
	}

	@Override
	public void run() {
		if (player.released || generation != player.getLoadGeneration()) return;
		player.state = "error";
		player.stateListener.invoke(player.getState());
	}
}
