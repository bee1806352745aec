/*
 * Holds process-wide state for a DLNA media receiver, with app needing to be set before any call.
 * start() acquires a Wi-Fi multicast lock, builds a DlnaNative whose command callback re-posts
 * each command to the main thread as a DlnaCommandTask, and queues it on the single-thread
 * executor. The playback fields are reset by stop and sent back through reportStatus together with
 * the media volume as a percentage. teardown undoes start, and the running flag pairs the two
 * calls.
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
import app.dispatch.DispatchTask
import app.ui.DispatchTask as QueuedTask
import app.transfer.CastFeature
import com.selvivia.dst.CastService
import com.selvivia.dst.DlnaNative
import com.selvivia.dst.R
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.jvm.internal.Ref

object DlnaController {
    /**
     * lateinit: every method reads it, so calling any of them before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var app: Application
    var dlnaNative: DlnaNative? = null
    var multicastLock: WifiManager.MulticastLock? = null
    var listener: PlaybackSession? = null
    var session: ReceiverMedia? = null
    var pendingTask: Future<*>? = null
    @JvmField
    var active = false
    @JvmField
    var duration = 0L
    @JvmField
    var state = "stopped"
    @JvmField
    var position = 0L
    @JvmField
    var totalTime = 0L
    /** The volume before a DLNA mute, restored on unmute. */
    var volumeBeforeMute = 0
    @JvmField
    var activity = WeakReference<Activity>(null)

    val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField
    val executor = Executors.newSingleThreadExecutor()
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Same Handler instance as mainHandler.
     */
    @JvmField
    val handler = mainHandler

    @JvmField
    var running = false

    @JvmField
    val startTask = DelayedTask(2)
    @JvmField
    val restartTask = DelayedTask(3)
    @JvmField
    val preferenceListener = PrefsChangeListener(1)

    /**
     * Only state and position are reset, while duration and totalTime keep their last values in
     * the report.
     */
    @JvmStatic
    fun stopWithPosition(exitPosition: Long) {
        listener?.scheduleRelease(exitPosition)
        CastService.Notifications.cancelPlaybackNotification(app)
        active = false
        state = "stopped"
        position = 0L
        reportStatus()
    }

    @JvmStatic
    fun stop() {
        stopWithPosition(0L)
    }

    /**
     * A single Runnable instance, so teardown's removeCallbacks(stopTask) can cancel a pending
     * post of it.
     */
    val stopTask = Runnable { stop() }

    @JvmStatic
    fun reportStatus() {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val current = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        // The lower bound of 1 avoids division by zero; with current 7 and max 15, the integer
        // division gives 700 / 15 = 46.
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val percent = (current * 100) / max
        // Does nothing when dlnaNative is null, as it is after teardown.
        dlnaNative?.report(duration, state, position, totalTime, percent)
    }

    @JvmStatic
    fun start() {
        // Returns before running is set, so a failed check leaves start callable again.
        if (!CastFeature.instance.verifySignature(app)) return
        if (running) return
        running = true
        duration = 0L; state = "stopped"; position = 0L; totalTime = 0L
        val sp = app.getSharedPreferences("dlna", Context.MODE_PRIVATE)
        // Generated once and stored, so later starts reuse the same uuid.
        val uuid = sp.getString("uuid", null) ?: run {
            java.util.UUID.randomUUID().toString().also { sp.edit().putString("uuid", it).apply() }
        }
        val nameSuffix = app.getSharedPreferences("device", Context.MODE_PRIVATE).getString("nameSuffix", null) ?: Build.MODEL
        val friendlyName = "${app.getString(R.string.app_display_name)}_$nameSuffix (DLNA)"
        // The multicast lock lets the Wi-Fi stack deliver multicast packets.
        val wm = app.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        multicastLock = wm.createMulticastLock("rpdlna").apply {
            // Not reference counted, so the single release in teardown frees it however many times
            // it was acquired.
            setReferenceCounted(false)
            acquire()
        }
        // The callback is built before dn exists, so it captures this holder, which is filled
        // right after construction.
        val nativeRef = Ref.ObjectRef<DlnaNative>()
        val dn = DlnaNative { cmd: String, url: String, metaRaw: String, value: Long, generation: Long ->
            mainHandler.post(DlnaCommandTask(nativeRef, cmd, url, metaRaw, value, generation))
        }
        nativeRef.element = dn
        dlnaNative = dn
        executor.execute(DispatchTask(nativeRef, friendlyName, uuid, 12))
    }

    @JvmStatic
    fun teardown() {
        mainHandler.removeCallbacks(stopTask)
        // removeCallbacks runs on every call, but the rest only runs once per start.
        val shouldStop = running
        if (!shouldStop) return
        running = false
        CastService.Notifications.cancelPlaybackNotification(app)
        listener?.release(); listener = null; session = null
        pendingTask?.cancel(true)
        active = false
        // Cleared before queuing, so reportStatus stops reporting while the old instance is passed
        // to QueuedTask.
        val localDn = dlnaNative; dlnaNative = null
        executor.execute(QueuedTask(15, localDn))
        multicastLock?.let { if (it.isHeld) it.release() }; multicastLock = null
    }

}
