/*
 * Full-screen playback screen that runs in one of three exclusive modes chosen from intent extras:
 * a phone-driven PlaybackSession played by a local player under a control panel, an AirPlay stream
 * drawn onto a surface, or a CastManager stream shown either as an audio-only remote-control panel
 * or on a surface. handleIntent picks the mode on create and on every new intent, and each open
 * method first tears down whatever the previous mode held before building its own content view.
 * The finishing and released flags keep the player and session from being stopped, released or
 * detached twice. dispatchMessage and stopPlayer act only in session mode.
 */
package com.selvivia.dst

import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.FrameLayout
import app.airplay.AirPlayPlayback
import app.airplay.CastManager
import app.airplay.PanelStateUpdater
import app.airplay.PlaybackSession
import app.airplay.ReceiverMedia
import app.airplay.RemotePlaybackController
import app.airplay.ResourceReleaseTask
import app.airplay.SurfaceUpdater
import app.airplay.PlaybackSettings.SwitchablePlayer
import app.airplay.ViewAttachAction
import app.player.PlaybackControlView
import app.player.PlayerBackend
import app.settings.BaseActivity
import app.tls.CastStatsView
import mirror.decode.FpsCounter
import mirror.decode.RatioSurfaceView
import org.json.JSONObject
import java.lang.ref.WeakReference

class PlaybackActivity : BaseActivity() {
    override fun isFullscreen(): Boolean = true

    private lateinit var player: PlayerBackend
    lateinit var panel: PlaybackControlView

    private var mediaItem: ReceiverMedia? = null
    /**
     * lastState and lastStateTime throttle reports to the phone; showMedia resets both so
     * reporting starts fresh for each new item.
     */
    private var lastState: String = ""
    private var lastStateTime: Long = 0
    private var session: PlaybackSession? = null
    @JvmField var streamId: String? = null
    private var airplayId: String? = null
    /**
     * True once the current player has been released; every stop or release checks it together
     * with isInitialized so a released player is never used again.
     */
    private var released = false
    /**
     * Set when playback ends or is closed: the state listener and showMedia then do nothing, and
     * closePlayback will not detach twice. Each open method clears it for the new mode.
     */
    @JvmField var finishing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent()
    }

    override fun onNewIntent(next: Intent) {
        super.onNewIntent(next)
        setIntent(next)
        handleIntent()
    }

    fun handleIntent() {
        val streamId = intent.getStringExtra("streamId")
        val airplayId = intent.getStringExtra("airplay")
        when {
            // A stream id wins over an AirPlay id, which wins over a session. Each is reopened
            // only when it differs from the one already open, so a repeated intent keeps the
            // current playback running.
            streamId != null -> if (this.streamId != streamId) openStream(streamId)
            airplayId != null -> if (this.airplayId != airplayId) openAirplay(airplayId)
            else -> {
                val current = session
                if (current == null || current.id != intent.getStringExtra("session")) {
                    openSession(intent.getStringExtra("session"))
                }
            }
        }
    }

    fun openSession(id: String?) {
        releaseStream()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        airplayId?.let { AirPlayPlayback.detachActivity(it, this) }
        airplayId = null
        intent.removeExtra("airplay")
        intent.putExtra("session", id)
        session?.detach(this)
        // The player is released only if it exists and was not already released, so switching
        // modes twice in a row never releases the same player twice.
        if (::player.isInitialized && !released) {
            player.addStateListener { }
            player.release()
            released = true
        }
        finishing = false
        mediaItem = null

        val phoneSession = PlaybackSession.sessions[id]
        // An id with no registered session ends the activity at once.
        if (phoneSession == null) {
            finish()
            return
        }
        CastService.cancelPlaybackNotification(this)
        session = phoneSession
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        volumeControlStream = android.media.AudioManager.STREAM_MUSIC

        // A fresh player is built for each session, so released is reset to match it.
        player = SwitchablePlayer(this)
        released = false
        panel = PlaybackControlView(this, player, allowTracks = true, seekStepSeconds = 20)
        panel.fullscreenButton.apply { visibility = View.GONE; isEnabled = false }
        panel.setFullscreenState(true)
        setContentView(FrameLayout(this).apply { addView(panel, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) })

        player.addStateListener { state ->
            val item = mediaItem ?: return@addStateListener
            // States whose id differs from the current item, such as late states from an earlier
            // load, are dropped so they neither touch the panel nor get reported under the current
            // playId.
            if (finishing || state.id != item.item.id) return@addStateListener
            panel.updateState(state)
            // Reports to the phone at most once a second unless the state itself changed.
            val now = SystemClock.elapsedRealtime()
            // Example: playing reported at t=0, playing at 400 ms is skipped, playing at 1000 ms
            // is sent, and paused at 1200 ms is sent at once because the state changed.
            if (now - lastStateTime >= 1000 || state.state != lastState) {
                lastStateTime = now
                lastState = state.state
                phoneSession.sendState(item.playId, state)
            }
            // Terminal states close the activity once; finishing is set before detaching so
            // repeated terminal states do nothing more.
            if (state.state in listOf("ended", "stopped", "error") && !finishing) {
                finishing = true
                session?.detach(this)
                finish()
            }
        }

        phoneSession.loading = false
        // The pending item is taken out of the session so it is consumed only once; a released
        // session or an empty one closes the activity.
        val pending = phoneSession.pending
        phoneSession.pending = null
        if (phoneSession.released || pending == null) {
            finish()
            return
        }
        // The activity is registered before the queue is drained. The queue is copied and cleared
        // so each queued message runs once, after showMedia, so commands apply to the loaded item.
        // A message is skipped if the session has moved to another activity or this one is
        // finishing.
        phoneSession.activity = this
        val queued = phoneSession.queue.toList()
        phoneSession.queue.clear()
        showMedia(pending)
        queued.forEach { (type, payload) ->
            if (phoneSession.activity === this && !isFinishing) dispatchMessage(type, payload)
        }
    }

    fun openAirplay(streamId: String): Boolean {
        releaseStream()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        session?.detach(this)
        session = null
        if (::player.isInitialized && !released) {
            player.addStateListener { }
            player.release()
            released = true
        }
        finishing = false
        airplayId = streamId
        intent.putExtra("airplay", streamId)
        volumeControlStream = android.media.AudioManager.STREAM_MUSIC
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Returns false and finishes when no AirPlay session with this id exists or audio focus is
        // refused. In that case restartIfIdle runs instead of cancelling the notification. Each
        // callback looks up the session by id when it runs, so a session replaced later is
        // ignored. Surfaces are handed to the player on its own handler thread.
        return attachSurfaceView(
            onReady = { view ->
                val activeSession = AirPlayPlayback.session?.takeIf { it.sessionId == streamId } ?: return@attachSurfaceView false
                activeSession.activityRef = WeakReference(this)
                activeSession.viewRef = WeakReference(view)
                view.setVideoSize(activeSession.videoWidth, activeSession.videoHeight)
                val context = AirPlayPlayback.application
                val ready = (context.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager)
                    .requestAudioFocus(AirPlayPlayback.audioFocusListener, android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.AUDIOFOCUS_GAIN) ==
                    android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                if (ready) CastService.cancelPlaybackNotification(context)
                else AirPlayPlayback.restartIfIdle()
                ready
            },
            onSurface = { surface ->
                AirPlayPlayback.session?.takeIf { it.sessionId == streamId }
                    ?.player?.let { airplayPlayer -> airplayPlayer.handler.post { airplayPlayer.updateSurface(surface) } }
            },
            fps = {
                AirPlayPlayback.session?.takeIf { it.sessionId == streamId }
                    ?.player?.frameScheduler?.snapshot()
            },
        )
    }

    fun openStream(id: String) {
        releaseStream()
        airplayId?.let { AirPlayPlayback.detachActivity(it, this) }
        airplayId = null
        intent.removeExtra("airplay")
        session?.detach(this)
        session = null
        if (::player.isInitialized && !released) {
            player.addStateListener { }
            player.release()
            released = true
        }
        finishing = false
        streamId = id
        intent.putExtra("streamId", id)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        CastService.cancelPlaybackNotification(this)
        volumeControlStream = android.media.AudioManager.STREAM_MUSIC
        // Only an audio-only cast session for this id gets the remote-control panel; any other
        // stream is drawn on a surface view.
        val cast = CastManager.activeSession?.takeIf { it.streamId == id && it.audioOnly }
        if (cast != null) {
            if (CastManager.attachActivity(id, this, null)) {
                // Audio-only output needs no screen, so keep-screen-on is undone. The session is
                // looked up again after attaching, and if attach fails or no controller can be
                // built, the activity finishes.
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                val controller = CastManager.activeSession?.takeIf { it.streamId == id && it.audioOnly }
                    ?.let { RemotePlaybackController(this, it, id) }
                if (controller != null) {
                    player = controller
                    released = false
                    panel = PlaybackControlView(this, player, allowTracks = false, seekStepSeconds = 28)
                    panel.fullscreenButton.apply { visibility = View.GONE; isEnabled = false }
                    panel.setFullscreenState(true)
                    setContentView(FrameLayout(this).apply { addView(panel, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) })
                    // The panel is filled from the controller's current state right away rather
                    // than waiting for its first callback.
                    player.addStateListener(PanelStateUpdater(this, id))
                    panel.setMediaInfo(getString(R.string.audio_forward), "")
                    panel.updateState(player.state)
                    return
                }
            }
            finish()
        } else {
            attachSurfaceView(
                onReady = ViewAttachAction(this, id),
                onSurface = SurfaceUpdater(id),
                fps = ResourceReleaseTask(id)::invoke,
            )
        }
    }

    /**
     * The stream id is cleared first so this activity no longer counts as in stream mode. The cast
     * session is stopped only if it still plays this stream and still points at this activity, so
     * a session another activity has taken over keeps running.
     */
    fun releaseStream() {
        val id = streamId
        streamId = null
        intent.removeExtra("streamId")
        if (id != null) {
            val active = CastManager.activeSession?.takeIf { it.streamId == id && it.activityRef.get() === this }
            active?.let { it.activityRef.clear(); it.listenerRef.clear(); CastManager.stopSession(id) }
        }
    }

    fun attachSurfaceView(
        onReady: (RatioSurfaceView) -> Boolean,
        onSurface: (Surface?) -> Unit,
        fps: () -> FpsCounter.Snapshot?,
    ): Boolean {
        val surface = RatioSurfaceView(this)
        val layout = FrameLayout(this).apply {
            setBackgroundColor(resources.getColor(R.color.selvivia_black))
            addView(surface, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, android.view.Gravity.CENTER))
        }
        // The callback is registered before the view is shown, so the surface created after
        // setContentView reaches onSurface. Destruction passes null so the player lets go of the
        // surface.
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = onSurface(holder.surface)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) = onSurface(null)
        })
        // If onReady refuses, the activity finishes without setting any content and the caller
        // gets false.
        if (!onReady(surface)) { finish(); return false }
        CastStatsView(this, fps).addTo(layout)
        setContentView(layout)
        return true
    }

    fun showMedia(media: ReceiverMedia) {
        if (finishing) return
        mediaItem = media
        lastState = ""
        lastStateTime = 0
        // An image with imageDurationMs 0 is a still: controls are locked and transport controls
        // hidden. Videos and timed images show them.
        val locked = media.item.mime.startsWith("image/") && media.item.imageDurationMs == 0L
        panel.controlsLocked = locked
        panel.tracksButton.visibility = if (locked) View.GONE else View.VISIBLE
        panel.playButton.visibility = if (locked) View.GONE else View.VISIBLE
        panel.seekBar.visibility = if (locked) View.GONE else View.VISIBLE
        panel.timeLabel.visibility = if (locked) View.GONE else View.VISIBLE
        panel.setMediaInfo(media.name, media.details)
        player.load(media.item)
    }

    fun dispatchMessage(type: String, payload: JSONObject): Boolean {
        // Handled only in session mode with a live player and panel; false tells the caller the
        // message was not applied.
        if (finishing || airplayId != null || streamId != null || released || !::panel.isInitialized) return false
        return panel.handleCommand(type, payload)
    }

    fun stopPlayer() {
        if (finishing || airplayId != null || streamId != null || released || !::player.isInitialized) return
        // Clearing mediaItem makes the listener ignore the states caused by this stop, so they are
        // neither reported nor treated as the end of playback.
        mediaItem = null
        player.stop()
    }

    fun closePlayback() {
        // The player is stopped only while not finishing. The finishing flag then makes later
        // calls return early, so the session is detached and finish called only once.
        if (::player.isInitialized && !finishing && !released) player.stop()
        if (finishing) return
        finishing = true
        session?.detach(this)
        finish()
    }

    override fun onBackPressed() {
        // Back in stream mode stops the cast session, and in AirPlay mode calls restartIfIdle,
        // before finishing. Session mode goes through closePlayback, which also stops the player
        // and detaches.
        val cast = streamId
        if (cast != null) CastManager.stopSession(cast)
        else if (airplayId != null) AirPlayPlayback.restartIfIdle()
        else { closePlayback(); return }
        finish()
    }

    override fun onDestroy() {
        // Order matters: remote stream and AirPlay links are dropped first, then the player is
        // stopped if still live. finishing is set before the session detach so late listener
        // callbacks are ignored, and only then is the player released, at most once.
        releaseStream()
        airplayId?.let { AirPlayPlayback.detachActivity(it, this) }
        if (::player.isInitialized && !finishing && !released) player.stop()
        finishing = true
        session?.detach(this)
        if (::player.isInitialized && !released) { player.release(); released = true }
        session = null
        super.onDestroy()
    }
}
