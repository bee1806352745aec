/*
 * Turns the MediaPlayer callbacks into updates of SystemPlayer's shared fields: preparation,
 * duration, seekability, the state string, buffering flags and percent, and aspect ratio. Most
 * changes are then pushed out through publishState. onPrepared applies a seek that was queued
 * before the player was ready, then either starts playback or settles on "paused".
 */
package app.player

import android.media.MediaPlayer
import java.io.IOException

// The MediaPlayer callbacks of SystemPlayer. Each one ignores a player that was released or
// replaced since it was registered.

class PreparedListener(private val player: SystemPlayer) : MediaPlayer.OnPreparedListener {
  override fun onPrepared(mp: MediaPlayer) {
    if (player.released || mp !== player.mediaPlayer) return
    player.prepared = true
    // A negative duration, as MediaPlayer reports when it has no known length, becomes 0, so such
    // a stream is not seekable.
    player.durationMs = mp.duration.toLong().coerceAtLeast(0L)
    player.seekable = player.durationMs > 0L
    // The track MediaPlayer chose by default is what selectAudioTrack(null) returns to.
    player.selectedTrackIndex = runCatching { mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) }.getOrNull()?.takeIf { it >= 0 }
    // The queued seek is cleared before seekTo runs, so it is applied only once.
    player.pendingSeekMs?.let { player.pendingSeekMs = null; player.seekTo(it) }
    if (player.playRequested) player.startPlayback() else { player.state = "paused"; player.publishState() }
  }
}

class CompletionListener(private val player: SystemPlayer) : MediaPlayer.OnCompletionListener {
  override fun onCompletion(mp: MediaPlayer) {
    if (player.released || mp !== player.mediaPlayer) return
    player.state = "ended"; player.playRequested = false
    player.publishState()
  }
}

class ErrorListener(private val player: SystemPlayer) : MediaPlayer.OnErrorListener {
  override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
    // Returning true marks the error as handled, so MediaPlayer does not also call the completion
    // listener.
    if (player.released || mp !== player.mediaPlayer) return true
    player.handleError(IOException("MediaPlayer error $what/$extra"))
    return true
  }
}

class InfoListener(private val player: SystemPlayer) : MediaPlayer.OnInfoListener {
  override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
    if (player.released || mp !== player.mediaPlayer) return false
    when (what) {
      // Only "playing" turns into "loading"; a paused player keeps its state while it buffers.
      MediaPlayer.MEDIA_INFO_BUFFERING_START -> { player.loading = true; if (player.state == "playing") player.state = "loading" }
      // The state leaves "loading" only after preparation. A buffering end that arrives earlier
      // leaves it for onPrepared to settle.
      MediaPlayer.MEDIA_INFO_BUFFERING_END -> { player.loading = false; if (player.state == "loading" && player.prepared) player.state = if (player.playRequested) "playing" else "paused" }
      else -> return false
    }
    player.publishState()
    return true
  }
}

class BufferingListener(private val player: SystemPlayer) : MediaPlayer.OnBufferingUpdateListener {
  override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
    if (player.released || mp !== player.mediaPlayer) return
    player.bufferedPercent = percent.coerceIn(0, 100)
  }
}

class VideoSizeListener(private val player: SystemPlayer, private val item: Playable) : MediaPlayer.OnVideoSizeChangedListener {
  override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
    if (player.released || mp !== player.mediaPlayer || width <= 0 || height <= 0) return
    // For example, 1920 by 1080 gives 1.777…; the float division keeps the fraction.
    player.aspectRatio = width.toFloat() / height
    player.updateLayout()
    player.videoSizeTracker.setFormat(width, item.mime, height)
  }
}

class SeekCompleteListener(private val player: SystemPlayer) : MediaPlayer.OnSeekCompleteListener {
  override fun onSeekComplete(mp: MediaPlayer) {
    if (player.released || mp !== player.mediaPlayer) return
    player.publishState()
  }
}
