package app.player

import android.media.AudioManager

/**
 * Audio focus of SystemPlayer: a loss pauses a playing item and marks it as paused for focus, and
 * regaining focus resumes it.
 */
class AudioFocusListener(private val kind: Int, private val player: SystemPlayer) : AudioManager.OnAudioFocusChangeListener {
  override fun onAudioFocusChange(focusChange: Int) {
    if (player.released) return
    when (focusChange) {
      AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
        if (player.state == "playing" || player.state == "loading") { player.pause(); player.pausedByUser = true }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) player.hasAudioFocus = false
      }
      AudioManager.AUDIOFOCUS_GAIN -> if (player.pausedByUser) { player.pausedByUser = false; player.play() }
    }
  }
}
