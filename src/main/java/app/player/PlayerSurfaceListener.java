/*
 * Connects a TextureView's surface to a SystemPlayer. When the texture appears, it wraps it in a
 * Surface, hands that to the media player if one exists and updates the layout. When the texture
 * is destroyed, it detaches and releases the Surface. Each drawn frame is counted through
 * FpsCounter.
 */
package app.player;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import mirror.decode.FpsCounter;

public final class PlayerSurfaceListener implements TextureView.SurfaceTextureListener {
	public final SystemPlayer player;

	public PlayerSurfaceListener(SystemPlayer owner) {
		player = owner;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		player.surface = new Surface(surfaceTexture);
		if (player.mediaPlayer != null) player.mediaPlayer.setSurface(player.surface);
		player.updateLayout();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		if (player.mediaPlayer != null) player.mediaPlayer.setSurface(null);
		if (player.surface != null) player.surface.release();
		player.surface = null;
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		FpsCounter.countFrame(player.videoSizeTracker);
	}
}
