package app.player

import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.video.VideoSize

/** Maps the ExoPlayer's events onto the engine's state, tracks and video size. */
class TrackListener(private val player: ExoMediaPlayer) : Player.Listener {
  override fun onPlaybackStateChanged(playbackState: Int) = update()

  override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = update()

  override fun onPlayerError(error: PlaybackException) {
    if (player.released || player.isImage()) return
    player.state = "error"
    player.stateListener(player.getState())
  }

  override fun onTracksChanged(tracks: Tracks) {
    if (player.released) return
    player.hasTracks = !tracks.groups.isEmpty()
    // A track chosen while the groups were still unknown is applied once they arrive.
    val pending = player.pendingTrackId
    if (pending != null && player.hasTracks) {
      player.pendingTrackId = null
      player.selectAudioTrack(pending)
    }
  }

  override fun onVideoSizeChanged(videoSize: VideoSize) {
    if (videoSize.width <= 0 || videoSize.height <= 0) return
    player.aspectRatio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
    player.adjustAspectRatio()
  }

  override fun onRenderedFirstFrame() {
    player.firstFrameRendered = true
  }

  private fun update() {
    // Images run on their own clock, and stopped or failed items keep their state.
    if (player.released || player.isImage() || player.state == "stopped" || player.state == "error") return
    val exo = player.exoPlayer
    player.state = when (exo.playbackState) {
      Player.STATE_BUFFERING -> "loading"
      Player.STATE_READY -> if (exo.playWhenReady) "playing" else "paused"
      Player.STATE_ENDED -> "ended"
      else -> return
    }
    player.stateListener(player.getState())
  }
}
