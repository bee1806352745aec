/*
 * Applies one DLNA control command to the shared state held in DlnaController. A task first checks
 * that its bridge still holds the controller's current DlnaNative. SET_URI loads a new item and
 * records its generation in DlnaController.duration. Every other command runs only when its
 * generation equals that stored value, so commands meant for an earlier item are dropped. PLAY
 * starts or resumes the listener that SET_URI left idle, and the volume commands act on the music
 * stream. Any exception clears the session, marks the state "error" and reports status.
 */
package app.airplay

import android.content.Context
import android.media.AudioManager
import android.util.Log
import app.settings.LanguageSettings
import app.transfer.CastFeature.buildDlnaItem
import com.selvivia.dst.CastService
import com.selvivia.dst.DlnaNative
import com.selvivia.dst.R
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class DlnaCommandTask(
    val bridge: Ref.ObjectRef<DlnaNative>,
    val command: String,
    val url: String,
    val metadata: String,
    val position: Long,
    val generation: Long,
) : Runnable {
    override fun run() {
        // A task holding a bridge that is no longer the controller's current native instance
        // returns before logging or changing anything.
        if (DlnaController.dlnaNative !== bridge.element) return
        val scheduler = DlnaController.executor
        Log.i(
            "RpDlna",
            "Command: type=$command generation=$generation " +
                "current=${DlnaController.duration} loaded=${DlnaController.active}",
        )
        try {
            // commands other than SET_URI only apply to the currently loaded generation
            if (command != "SET_URI" && generation != DlnaController.duration) return
            when (command) {
                "SET_URI" -> {
                    // Despite its name, the duration field holds the loaded generation from here
                    // on, and later commands compare against it.
                    DlnaController.duration = generation
                    DlnaController.session = null
                    // This clears the old item from the existing listener: its pending progress
                    // callback, its media fields and its queued commands are removed, and its
                    // activity's playback is closed.
                    DlnaController.listener?.let { listener ->
                        listener.handler.removeCallbacks(listener.progressTask)
                        listener.mediaItem = null
                        listener.mediaInfo = null
                        listener.commandQueue.clear()
                        listener.activity?.closePlayback()
                    }
                    CastService.Notifications.cancelPlaybackNotification(DlnaController.app)
                    val item = buildDlnaItem(generation, url, metadata)
                    // Picks the fallback name by MIME prefix. For example, "audio/mpeg" gets the
                    // audio name, "image/png" the image name, and anything else, including an
                    // unknown type, the video name. The fallback is used only when the item's own
                    // name is blank.
                    val label = when {
                        item.item.mime.startsWith("image/") -> R.string.dlna_image_name
                        item.item.mime.startsWith("audio/") -> R.string.dlna_audio_name
                        else -> R.string.dlna_video_name
                    }
                    DlnaController.session = item.copy(
                        name = item.name.ifBlank {
                            LanguageSettings.createLocalizedContext(DlnaController.app).getString(label)
                        },
                    )
                    // Any metadata fetch still running for an earlier item is cancelled with
                    // interruption. The new future is kept so the next SET_URI can cancel it in
                    // turn.
                    DlnaController.pendingTask?.cancel(true)
                    DlnaController.pendingTask = scheduler.submit(
                        MetadataFetchTask(
                            url,
                            item,
                            bridge.element,
                            generation,
                        ),
                    )
                    // Resetting active means the next PLAY goes through the full start path, not a
                    // simple resume dispatch.
                    DlnaController.active = false
                    DlnaController.state = "stopped"
                    DlnaController.position = 0
                    DlnaController.totalTime = 0
                }
                "PLAY" -> {
                    // PLAY without a loaded item, for example after an earlier error cleared the
                    // session, throws and ends in the error state below.
                    val item = DlnaController.session ?: throw IllegalStateException("No playable DLNA media")
                    // The listener is created once and then reused by later loads.
                    DlnaController.listener = DlnaController.listener
                        ?: PlaybackSession(CastTokenHandler.INSTANCE, DlnaPlaybackStateHandler.INSTANCE)
                    // The first PLAY after a load starts the item and stops the other sources.
                    // Later PLAYs only dispatch a resume to the listener.
                    if (!DlnaController.active) {
                        CastManager.ensureRegistered()
                        AirPlayPlayback.wakeAndClaim()
                        PlaybackSession.SessionRegistry.stopOthers(DlnaController.listener!!)
                        (DlnaController.activity.get() as? CastActivity)?.stopPlayback()
                        DlnaController.listener!!.start(item)
                        DlnaController.active = true
                    } else {
                        DlnaController.listener!!.dispatch("PLAY", JSONObject())
                    }
                }
                "PAUSE" -> {
                    DlnaController.listener?.dispatch("PAUSE", JSONObject())
                }
                "STOP" -> {
                    DlnaController.stopWithPosition(500)
                }
                "SEEK" -> {
                    DlnaController.listener?.dispatch(
                        "SEEK",
                        JSONObject().put("positionMs", position),
                    )
                }
                "SET_VOLUME", "SET_MUTE" -> {
                    val audioManager = DlnaController.app.getSystemService(Context.AUDIO_SERVICE)
                        as AudioManager
                    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    // For SET_VOLUME, position is a percentage clamped to 0..100 and scaled by the
                    // stream maximum with integer division. For example, a maximum of 15 and
                    // position 60 give 9, position 33 gives 4, and position 150 is clamped to 100
                    // and gives 15.
                    val targetVolume = if (command == "SET_VOLUME") {
                        (maxVolume * position.coerceIn(0L, 100L) / 100).toInt()
                    } else {
                        // For SET_MUTE, position 1 mutes; any other value restores
                        // volumeBeforeMute.
                        if (position == 1L) {
                            val currentVolume = audioManager.getStreamVolume(
                                AudioManager.STREAM_MUSIC,
                            )
                            // The current level is saved only when it is above zero, so muting an
                            // already silent stream keeps the earlier saved level.
                            if (currentVolume > 0) {
                                DlnaController.volumeBeforeMute = currentVolume
                            }
                            0
                        } else {
                            DlnaController.volumeBeforeMute
                        }
                    }
                    // Flags 0 changes the volume without asking the system to show its volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0)
                    DlnaController.reportStatus()
                }
            }
        } catch (error: Exception) {
            // A failure in any command drops the loaded item and marks it inactive, so a later
            // PLAY fails until a new SET_URI arrives.
            Log.e("RpDlna", "DLNA command failed: $command", error)
            DlnaController.session = null
            DlnaController.active = false
            DlnaController.state = "error"
            DlnaController.reportStatus()
        }
    }
}

/** The item with another name or details; the details, such as "media-date:", stay by default. */
private fun ReceiverMedia.copy(name: String = this.name, details: String = this.details) =
    ReceiverMedia(item, playId, name, details)
