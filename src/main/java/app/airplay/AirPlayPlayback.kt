/*
 * Runs an AirPlay receiver session by linking the native AirPlayNative bridge to a MirrorDecoder
 * and to the activity that shows the stream. Native callbacks arrive on bridge threads, and all
 * shared state is guarded by the pendingPackets monitor: the current session, the pending picture
 * size, the packet queue and the generation counter. Until start() installs a session, media
 * packets and the picture size are queued there, and start() then drains them in order. reset()
 * detaches the bridge before tearing anything down, so late callbacks from the old bridge fail
 * their identity check. showFailure and restartIfIdle both reset and then schedule retryTask.
 */
package app.airplay

import android.app.Activity
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Base64
import android.util.Log
import android.widget.Toast
import app.settings.LanguageSettings
import app.tls.NetworkInfo
import app.ui.DispatchTask
import com.selvivia.dst.AirPlayNative
import com.selvivia.dst.CastService
import com.selvivia.dst.PlaybackActivity
import com.selvivia.dst.R
import mirror.decode.ClearCommand
import mirror.decode.DecoderTask
import mirror.decode.MirrorDecoder
import mirror.decode.RatioSurfaceView
import mirror.decode.ResetTask
import mirror.decode.SetPictureCommand
import mirror.decode.VolumeCommand
import java.io.File
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.pow

/** A media packet held back until a playback session is ready to consume it. */
data class Packet(
    val video: Boolean,
    val bytes: ByteArray,
    val time: Long,
    val codec: Int
)

/**
 * Per-connection state: the decoder, whether start() has been called with audio set, and weak
 * links to the activity and view showing it, so the session never keeps a closed screen alive.
 */
class AirPlaySession(
    val id: String,
    val player: MirrorDecoder,
    var started: Boolean
) {
    var activityRef: WeakReference<Activity?> = WeakReference(null)
    var viewRef: WeakReference<RatioSurfaceView?> = WeakReference(null)
    /**
     * Defaults to 1280x720.
     */
    var videoWidth = 1280
    var videoHeight = 720
    val sessionId: String get() = id
}

/** Connects the native AirPlay receiver to the local playback session and activity. */
internal object AirPlayPlayback {
    /**
     * Non-null only between startBridge() and reset(); callbacks compare against it to ignore a
     * replaced bridge.
     */
    @JvmField
    @Volatile
    var nativeBridge: AirPlayNative? = null
    @Volatile
    var session: AirPlaySession? = null
    /**
     * Set once the bridge reports opcode 1, 2 or 10; while it is true and no session can take
     * packets, incoming packets are queued instead of dropped.
     */
    @JvmField
    @Volatile
    var streamReady = false
    /**
     * Set by opcode 10 and cleared only when start() installs a session; while set, packets and
     * picture sizes bypass any existing session and go to the queue.
     */
    @JvmField
    @Volatile
    var flushing = false
    lateinit var application: Application
    @JvmField
    var pendingCast: PlaybackSession? = null
    @JvmField
    var currentLocation: String? = null
    /**
     * Incremented only under the pendingPackets lock on opcode 10; each deferred runnable receives
     * the value current when it was queued.
     */
    @JvmField
    var generation = 0L
    @JvmField
    var castEnabled = false
    var wakeLock: PowerManager.WakeLock? = null
    var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Last picture size reported while no session could take it; start() posts it to the new
     * decoder before draining queued packets.
     */
    @JvmField
    var pendingSize: Pair<Int, Int>? = null

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single thread, so the start task from startBridge and the DispatchTask from reset run one
     * after another in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField
    var activityRef: WeakReference<PlaybackActivity?> = WeakReference(null)
    /**
     * Holds at most four packets, and doubles as the lock for session, pendingSize, flushing
     * changes and generation.
     */
    @JvmField
    val pendingPackets = ArrayDeque<Packet>()
    @JvmField
    val retryTask = DelayedTask(0)
    /**
     * The same instance is exposed as preferenceListener.
     */
    val resumeTask = PrefsChangeListener(0)
    @JvmField
    val preferenceListener = resumeTask

    /** CastService's names: running is castEnabled, listening is the bridge. */
    var running: Boolean
        get() = castEnabled
        set(value) { castEnabled = value }
    val app: Application get() = application
    val handler get() = mainHandler
    val scheduledTask get() = retryTask

    fun startListening() = startBridge()

    fun stopListening() = reset()
    val audioFocusListener = AudioFocusListener()

    /**
     * Routes bridge opcodes to the current session's decoder thread; opcodes 3 to 8 do nothing
     * without a session except through the calls they make.
     */
    @JvmStatic
    fun dispatch(opcode: Int, a: Int, b: Int) {
        when (opcode) {
            3 -> if (session != null) restartIfIdle()
            4 -> {
                session?.let { playback -> playback.player.handler.post(ResetTask(playback.player, 2)) }
            }
            5 -> {
                session?.let { playback -> playback.player.handler.post(ResetTask(playback.player, 0)) }
            }
            6 -> {
                session?.let { playback ->
                    playback.player.handler.post(DecoderTask(playback.player, true, 0))
                }
            }
            7 -> {
                session?.let { playback ->
                    playback.player.handler.post(DecoderTask(playback.player, false, 0))
                }
            }
            8 -> {
                // The volume is 10^(a/2000), so a = -2000 gives 0.1 and a = 0 gives 1.0; anything
                // at or below -14400 is muted outright.
                session?.let { playback ->
                    val volume = if (a <= -14400) 0f else 10.0.pow(a / 2000.0).toFloat()
                    playback.player.handler.post(VolumeCommand(playback.player, volume))
                }
            }
            9 -> {
                showFailure(IllegalArgumentException("Unsupported AirPlay stream"))
            }
            2 -> {
                // Only codec values 1, 2, 4 and 8 start playback; any other value resets the
                // receiver through showFailure.
                if (a !in intArrayOf(1, 2, 4, 8)) {
                    showFailure(IllegalArgumentException("Unsupported audio codec $a"))
                    return
                }
                start(b != 0)
            }
            1 -> start(true)
            10 -> {
                // Keeps any pending cast's activity and the session's live PlaybackActivity in
                // activityRef so the next start() can reuse them.
                teardown(true)
                stop(true)
            }
        }
    }

    /**
     * With a session present, this only upgrades it once from the non-audio path to the audio
     * path; otherwise it builds a new session after stopping every other output.
     */
    @JvmStatic
    fun start(audio: Boolean) {
        session?.let { playback ->
            if (audio && !playback.started) {
                playback.started = true
                playback.player.handler.post(DecoderTask(playback.player, false, 1))
                // The wake lock is held only on the non-audio path, so it is released when the
                // session switches over.
                wakeLock?.takeIf { it.isHeld }?.release()
                wakeLock = null
                CastService.updateForegroundNotification(application, false)
                try {
                    CastService.openPlayback(
                        application,
                        DlnaController.activity.get(),
                        playback.id,
                        true,
                        false,
                    )
                } catch (e: Exception) {
                    showFailure(e)
                }
            }
            return
        }
        // Without a session, start is refused while casting is disabled.
        if (!castEnabled) return
        teardown(true)
        CastManager.releaseSocket()
        DlnaController.stop()
        PlaybackSession.releaseAll()
        (DlnaController.activity.get() as? CastActivity)?.stopPlayback()

        val id = UUID.randomUUID().toString()
        val player = MirrorDecoder(
            ResourceReleaseTask(id),
            ResourceReleaseTask(id)
        )
        // started mirrors the audio flag, so a session created without it can later be upgraded by
        // the branch above.
        val connection = AirPlaySession(id, player, audio)
        player.handler.post(DecoderTask(player, !audio, 1))
        val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // If focus is refused, the new decoder is stopped before it is ever published as the
        // session, and showFailure resets the receiver.
        @Suppress("DEPRECATION")
        if (audioManager.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            ) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        ) {
            player.stop()
            showFailure(IllegalStateException("Audio focus denied"))
            return
        }

        // Publishing the session and draining the queue under one lock means a packet callback
        // cannot slip a newer packet ahead of the queued ones.
        synchronized(pendingPackets) {
            session = connection
            flushing = false
            // The stored size is posted before the queued packets, so the decoder is configured
            // before it sees their data.
            pendingSize?.let { (width, height) ->
                player.handler.post(SetPictureCommand(width, height, 0, player))
            }
            pendingSize = null
            while (pendingPackets.isNotEmpty()) {
                val packet = pendingPackets.removeFirst()
                player.submitPacket(packet.video, packet.bytes, packet.time, packet.codec)
            }
        }

        if (audio) {
            try {
                // A retained activity that is still alive is reused; otherwise CastService opens a
                // fresh playback screen.
                val activity = activityRef.get()
                activityRef.clear()
                if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                    activity.openAirplay(id)
                } else {
                    CastService.openPlayback(
                        application,
                        DlnaController.activity.get(),
                        id,
                        true,
                        false,
                    )
                }
            } catch (e: Exception) {
                showFailure(e)
            }
        } else {
            // The non-audio path shows no activity, so any retained one is closed and a partial
            // wake lock keeps the CPU running instead.
            activityRef.get()?.finish()
            activityRef.clear()
            val powerManager = application.getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "SelviVia:AirPlayAudio"
            )
            wakeLock?.acquire()
            CastService.updateForegroundNotification(application, true)
        }
    }

    /**
     * Detaches the session under the lock, then releases the wake lock, decoder, activity and
     * audio focus outside it.
     */
    @JvmStatic
    fun stop(keepAudio: Boolean) {
        var playback: AirPlaySession?
        synchronized(pendingPackets) {
            playback = session
            session = null
            // With keepAudio set, queued packets and the pending size survive for the next
            // start().
            if (!keepAudio) {
                pendingPackets.clear()
                pendingSize = null
            }
        }
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        // Notification and audio focus are touched only if a session existed, matching where
        // start() set them up.
        if (playback != null) CastService.updateForegroundNotification(application, false)
        playback?.player?.stop()
        val activity = playback?.activityRef?.get()
        // A live PlaybackActivity is kept for reuse and replaces any different one held before,
        // which is finished so only one stays retained.
        if (keepAudio && activity is PlaybackActivity && !activity.isFinishing && !activity.isDestroyed) {
            val previous = activityRef.get()
            if (previous != null && previous !== activity) previous.finish()
            activityRef = WeakReference(activity)
        } else {
            activity?.finish()
        }
        if (!keepAudio) {
            activityRef.get()?.finish()
            activityRef.clear()
        }
        if (playback != null) {
            val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(audioFocusListener)
            CastService.cancelPlaybackNotification(application)
        }
    }

    /**
     * Releases the pending cast and clears its location; with keepPendingAudio set, its activity
     * is handed to activityRef instead of being closed by its own release task.
     */
    @JvmStatic
    fun teardown(keepPendingAudio: Boolean) {
        val used = pendingCast
        pendingCast = null
        currentLocation = null
        if (keepPendingAudio && used != null) {
            used.handler.removeCallbacks(used.releaseTask)
            val activity = used.activity
            used.activity = null
            if (activity != null) activityRef = WeakReference(activity)
        }
        used?.release()
        // Reports the same fixed seven-value array to the bridge on every teardown, whether or not
        // a cast existed.
        nativeBridge?.playback = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 3.0)
    }

    /**
     * Clears the links only when both the id and the activity match, so a stale screen closing
     * late cannot detach a newer one.
     */
    fun detachActivity(playbackId: String, activity: Activity) {
        session?.let { playback ->
            if (playback.id == playbackId && playback.activityRef.get() === activity) {
                playback.activityRef.clear()
                playback.viewRef.clear()
                playback.player.handler.post(ClearCommand(playback.player, null, 0))
            }
        }
    }

    @JvmStatic
    fun startBridge() {
        // Does nothing while casting is disabled or a bridge already exists, so repeated calls
        // start only one receiver.
        if (!castEnabled || nativeBridge != null) return
        val identityPreferences = application.getSharedPreferences("airplay", Context.MODE_PRIVATE)
        val saved = identityPreferences.getString("hardware", null)
        // The six-byte identifier is generated once with its first byte forced to 2, then stored
        // Base64-encoded so later starts reuse it.
        val hardware = saved?.let { Base64.decode(it, Base64.NO_WRAP) } ?: ByteArray(6).also { generated ->
            SecureRandom().nextBytes(generated)
            generated[0] = 2
            identityPreferences
                .edit()
                .putString("hardware", Base64.encodeToString(generated, Base64.NO_WRAP))
                .apply()
        }
        // Uses the saved name suffix if present, otherwise the device model.
        val nameSuffix = application.getSharedPreferences("device", Context.MODE_PRIVATE)
            .getString("nameSuffix", null) ?: Build.MODEL
        val context = LanguageSettings.createLocalizedContext(application)
        val airplayName = context.getString(
            R.string.airplay_device_name,
            "${context.getString(R.string.app_display_name)}_$nameSuffix"
        )
        // Trim the receiver name one code point at a time until it fits in 63 UTF-8 bytes.
        var safeName = airplayName
        while (safeName.toByteArray().size > 63) {
            safeName = safeName.substring(0, safeName.offsetByCodePoints(safeName.length, -1))
        }
        val keyPath = File(application.filesDir, "airplay.key").absolutePath
        val mirrorHeight = NetworkInfo.screenHeight(application)
        // A 1080 screen height gives 1920x1080; any other height gives a width of 1280.
        val mirrorWidth = if (NetworkInfo.screenHeight(application) == 1080) 1920 else 1280
        val frameRate = NetworkInfo.frameRate(application)
        val lowLatency = NetworkInfo.mirrorCodec(application) == NetworkInfo.CODEC_AUTO
        // lateinit lets each callback compare nativeBridge against the very bridge it belongs to.
        lateinit var bridge: AirPlayNative
        bridge = AirPlayNative(
            { opcode, a, b, c ->
                if (nativeBridge === bridge) {
                    // The identity is checked again inside the lock because reset() may swap the
                    // bridge between the first check and acquiring it.
                    synchronized(pendingPackets) {
                        if (nativeBridge === bridge) {
                            // Opcode 10 starts a new generation: queued packets and size are
                            // discarded, and packets are held back until start() clears flushing.
                            if (opcode == 10) {
                                generation += 1
                                flushing = true
                                streamReady = true
                                pendingPackets.clear()
                                pendingSize = null
                            }
                            if (opcode == 1) {
                                val playback = session
                                if (playback != null && !flushing) {
                                    playback.player.handler.post(
                                        SetPictureCommand(b, c, 0, playback.player)
                                    )
                                } else {
                                    val next = Pair(b, c)
                                    val previous = pendingSize
                                    // A changed size makes queued video stale, so only audio
                                    // packets are kept; the same size repeated keeps everything.
                                    if (previous != null && previous != next) {
                                        val iterator = pendingPackets.iterator()
                                        while (iterator.hasNext()) if (iterator.next().video) iterator.remove()
                                    }
                                    pendingSize = next
                                }
                            }
                            if (opcode == 1 || opcode == 2) streamReady = true
                            val scheduledGeneration = generation
                            mainHandler.post(
                                AirPlayDeferredRunnable(bridge, scheduledGeneration, opcode, a, b)
                            )
                        }
                    }
                }
            },
            { video, bytes, time, codec ->
                if (nativeBridge === bridge) {
                    // The target is chosen under the lock but submitted outside it, so decoding
                    // never blocks other callbacks.
                    val player = synchronized(pendingPackets) {
                        var target = if (nativeBridge === bridge && !flushing) session?.player else null
                        if (target == null && nativeBridge === bridge && streamReady) {
                            // With four packets queued, an arriving audio packet is dropped;
                            // arriving video is dropped only when no audio packet can be evicted.
                            if (video && pendingPackets.size >= 4) {
                                // Drop the newest queued audio packet to make room for video.
                                var oldAudio: Packet? = null
                                for (packet in pendingPackets) if (!packet.video) {
                                    oldAudio = packet
                                }
                                oldAudio?.let(pendingPackets::remove)
                            }
                            if (pendingPackets.size < 4) {
                                pendingPackets.add(
                                    Packet(video, bytes, time, codec)
                                )
                            }
                        }
                        target
                    }
                    player?.submitPacket(video, bytes, time, codec)
                }
            },
            { opcode, location, a, b ->
                synchronized(pendingPackets) {
                    val scheduledGeneration = generation
                    mainHandler.post(
                        AirPlayUrlCommand(bridge, scheduledGeneration, opcode, location, a, b)
                    )
                }
            }
        )
        // Published before the start task runs, so callbacks fired during startup already pass the
        // identity check.
        nativeBridge = bridge
        executor.execute(
            AirPlayStartTask(
                bridge,
                safeName,
                hardware,
                keyPath,
                mirrorWidth,
                mirrorHeight,
                frameRate,
                lowLatency
            )
        )
    }

    @JvmStatic
    fun reset() {
        // The bridge is cleared first so its callbacks are ignored while the session and pending
        // cast are torn down.
        val bridge = nativeBridge
        nativeBridge = null
        streamReady = false
        flushing = false
        teardown(false)
        stop(false)
        // Queued behind any start task on the same executor, so the bridge handed over here is
        // acted on only after its startup work.
        executor.execute(DispatchTask(14, bridge))
    }

    @JvmStatic
    fun showFailure(error: Exception) {
        Log.e("RpAirPlay", "Playback failed", error)
        val failureContext = LanguageSettings.createLocalizedContext(application)
        Toast.makeText(
            failureContext,
            R.string.airplay_play_failed,
            Toast.LENGTH_LONG
        ).show()
        reset()
        // Any pending retry is removed before posting, so repeated failures leave only one retry
        // 500 ms out.
        if (castEnabled) {
            mainHandler.removeCallbacks(retryTask)
            mainHandler.postDelayed(retryTask, 500)
        }
    }

    /** Frees the receiver for another output: ends an idle AirPlay session. */
    @JvmStatic
    fun wakeAndClaim() = restartIfIdle()

    @JvmStatic
    fun restartIfIdle() {
        // Returns early only when there is no session, no pending cast and no ready stream;
        // otherwise it resets and, if casting is enabled, schedules one retry.
        if (session == null && pendingCast == null && !streamReady) return
        reset()
        if (castEnabled) {
            mainHandler.removeCallbacks(retryTask)
            mainHandler.postDelayed(retryTask, 500)
        }
    }
}
