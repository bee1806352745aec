package app.player

import android.media.AudioManager
import app.airplay.CastManager
import app.airplay.CastSession

/**
 * Audio focus of a player. Kind 0, a SystemPlayer: a loss pauses a playing item and marks it as
 * paused for focus, and regaining focus resumes it. Kind 1, a screen cast's CastSession: a loss
 * pauses the cast's sound.
 */
class AudioFocusListener(private val kind: Int, private val target: Any) : AudioManager.OnAudioFocusChangeListener {
  override fun onAudioFocusChange(focusChange: Int) {
    val lost = focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
    if (kind == 1) {
      val session = target as CastSession
      if (lost) { session.paused = true; CastManager.updateVolume(session) }
      return
    }
    val player = target as SystemPlayer
    if (player.released) return
    when {
      lost || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
        if (player.state == "playing" || player.state == "loading") { player.pause(); player.pausedByUser = true }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) player.hasAudioFocus = false
      }
      focusChange == AudioManager.AUDIOFOCUS_GAIN -> if (player.pausedByUser) { player.pausedByUser = false; player.play() }
    }
  }
}
