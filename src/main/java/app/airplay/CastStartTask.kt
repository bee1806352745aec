/*
 * Runs only while its session is still the active cast session. It stops the AirPlay, DLNA and
 * registered playback sources and any playback in a CastActivity, then opens the playback
 * notification for the session's stream. Mode 0 does only that. Any other mode first requests
 * music audio focus with a listener stored on the session, then updates the volume before opening
 * playback. Errors from the guarded calls go to CastManager.onMediaReceiveError.
 */
package app.airplay

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import app.player.AudioFocusListener
import com.selvivia.dst.CastService

class CastStartTask(val session: CastSession, val activity: Activity, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // The identity check means a task queued for a session that has since been
                // replaced does nothing.
                if (session === CastManager.activeSession) {
                    AirPlayPlayback.wakeAndClaim()
                    DlnaController.stop()
                    PlaybackSession.SessionRegistry.stopAll()
                    (activity as? CastActivity)?.stopPlayback()
                    // In mode 0 only the openPlayback call is guarded, so an exception from the
                    // stop calls above leaves run without going to onMediaReceiveError.
                    try {
                        CastService.Notifications.openPlayback(
                            session.context,
                            DlnaController.activity.get(),
                            session.streamId,
                            false,
                            true,
                        )
                    } catch (error: Exception) {
                        CastManager.onMediaReceiveError(session, error)
                    }
                }
            }
            else -> {
                // Here the same stop calls sit inside the try, so their failures are reported
                // through onMediaReceiveError as well.
                if (session === CastManager.activeSession) {
                    try {
                        AirPlayPlayback.wakeAndClaim()
                        DlnaController.stop()
                        PlaybackSession.SessionRegistry.stopAll()
                        (activity as? CastActivity)?.stopPlayback()
                        val manager = session.context.getSystemService(Context.AUDIO_SERVICE)
                            as android.media.AudioManager
                        val focusListener = AudioFocusListener(1, session)
                        // The listener is stored on the session before focus is requested, so the
                        // session holds it even when the request is refused.
                        session.audioFocusListener = focusListener
                        // If focus is not granted, check throws IllegalStateException, which is
                        // caught below. In that case the volume update and the playback
                        // notification are skipped.
                        check(
                            manager.requestAudioFocus(
                                focusListener,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN,
                            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED,
                        )
                        CastManager.updateVolume(session)
                        CastService.Notifications.openPlayback(
                            session.context,
                            DlnaController.activity.get(),
                            session.streamId,
                            false,
                            true,
                        )
                    } catch (error: Exception) {
                        CastManager.onMediaReceiveError(session, error)
                    }
                }
            }
        }
    }
}
