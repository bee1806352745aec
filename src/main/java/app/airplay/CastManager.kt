package app.airplay

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.tls.Gate
import app.tls.NetworkInfo
import app.tls.PacketIo
import com.selvivia.dst.CastService
import com.selvivia.dst.PlaybackActivity
import mirror.decode.DecoderTask
import mirror.decode.MirrorDecoder
import mirror.decode.RatioSurfaceView
import mirror.decode.ResetTask
import mirror.decode.VolumeCommand
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket

/**
 * Screen casts from the paired sender: CAST_START {streamId, port, audioOnly, legacy} opens a TLS
 * link to the sender (SocketConnectTask) and CAST_STOP {streamId} ends it. One cast runs at a time.
 */
object CastManager {
    private const val MAGIC = 1380991821

    @JvmField
    @Volatile
    var activeSession: CastSession? = null

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /** Each cast reads its socket on its own thread until it ends. */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /** Makes the peer connections of legacy casts. */
    private val webRtc by lazy { PeerConnectionFactory.builder().createPeerConnectionFactory() }

    /** Null when the message is not a cast message, else whether it was taken. */
    @JvmStatic
    fun handleMessage(hub: Activity, message: JSONObject, lastState: JSONObject?): Boolean? {
        when (message.optString("type")) {
            "CAST_START" -> {
                // The sender's host, fingerprint and session come from the link state.
                val link = lastState ?: return false
                val payload = message.getJSONObject("payload")
                val context = hub.applicationContext
                stopSession(null)
                val session = CastSession(
                    link.getString("sessionId"),
                    payload.getString("streamId"),
                    context,
                    payload.optBoolean("audioOnly"),
                )
                activeSession = session
                executor.execute(
                    SocketConnectTask(
                        context,
                        link,
                        session,
                        payload.getInt("port"),
                        hub,
                        payload.optBoolean("legacy"),
                        NetworkInfo.mirrorHeight(context),
                        NetworkInfo.mirrorFps(context),
                        NetworkInfo.mirrorCodec(context) == NetworkInfo.CODEC_AUTO,
                    ),
                )
                return true
            }
            "CAST_STOP" -> {
                stopSession(message.getJSONObject("payload").getString("streamId"))
                return true
            }
            else -> return null
        }
    }

    @JvmStatic
    fun handleCastMessage(hub: Activity, message: JSONObject, lastState: JSONObject?) = handleMessage(hub, message, lastState)

    /** Stops the active cast, or only the one with this stream id. */
    @JvmStatic
    fun stopSession(streamId: String?) {
        val session = activeSession ?: return
        if (streamId != null && session.streamId != streamId) return
        // Under the session lock, so a receive thread either hands its decoder over before this
        // or sees the session cancelled and stops the decoder itself.
        val decoder = synchronized(session) {
            if (activeSession !== session) return
            activeSession = null
            session.audioPlayer
        }
        val socket = session.socket
        val video = session.videoSession
        // Closing a TLS socket writes to the network, so it is done off the main thread.
        executor.execute {
            try { socket?.close() } catch (_: Exception) {}
            try { video?.close() } catch (_: Exception) {}
        }
        decoder?.stop()
        session.audioFocusListener?.let {
            @Suppress("DEPRECATION")
            (session.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocus(it)
        }
        CastService.Notifications.cancelPlaybackNotification(session.context)
        session.activityRef.get()?.finish()
        session.onStop?.invoke()
    }

    /** Ends any cast: another output (AirPlay, DLNA, the hub's player) takes over, or the hub closes. */
    @JvmStatic
    fun releaseSocket() = stopSession(null)

    @JvmStatic
    fun ensureRegistered() = stopSession(null)

    @JvmStatic
    fun reset(manager: CastManager) = manager.releaseSocket()

    @JvmStatic
    fun releaseFor(manager: CastManager) = manager.releaseSocket()

    @JvmStatic
    fun shutdown(manager: CastManager) = manager.releaseSocket()

    /** Binds the screen showing the stream; false when that stream is no longer cast. */
    @JvmStatic
    fun attachActivity(streamId: String, activity: PlaybackActivity, view: RatioSurfaceView?): Boolean {
        val session = activeSession?.takeIf { it.streamId == streamId } ?: return false
        session.activityRef = WeakReference(activity)
        session.listenerRef = WeakReference(view)
        view?.setVideoSize(session.videoWidth, session.videoHeight)
        return true
    }

    /** A paused or muted cast plays silently; otherwise at the session's volume. */
    @JvmStatic
    fun updateVolume(session: CastSession) {
        val decoder = session.audioPlayer ?: return
        decoder.handler.post(VolumeCommand(decoder, if (session.paused || session.muted) 0f else session.volume))
    }

    @JvmStatic
    fun onMediaReceiveError(session: CastSession, error: Exception) {
        Log.e("RpMediaCast", "Cast ${session.streamId} ended", error)
        stopSession(session.streamId)
    }

    /**
     * Audio-only cast: the sender offers an audio mode (1 = AAC-LC, 2 = PCM s16 stereo 44.1 kHz),
     * the answer is the mode taken (0 = none), then audio packets (3) until the audio end (4),
     * each answered with the marker.
     */
    @JvmStatic
    fun runMediaReceive(activity: Activity, session: CastSession, socket: SSLSocket, legacy: Boolean) {
        val writer = DataOutputStream(socket.outputStream)
        writer.writeInt(MAGIC)
        // A legacy sender speaks version 2 of the handshake.
        writer.writeInt(if (legacy) 2 else 3)
        writer.writeUTF(session.sessionId)
        writer.writeUTF(session.streamId)
        writer.flush()
        val reader = DataInputStream(socket.inputStream)
        require(reader.readInt() == MAGIC)
        val offered = PacketIo.readAudioMode(reader)
        val mode = when {
            offered == 1 && MirrorDecoder.aacSupport.isAacSupported -> 1
            offered == 2 -> 2
            else -> 0
        }
        PacketIo.writeAudioMode(writer, mode)
        writer.flush()
        require(mode != 0) { "No supported audio mode" }
        val decoder = MirrorDecoder(SessionCallbacks(session), SessionCallbacks(session))
        synchronized(session) {
            if (activeSession !== session) {
                decoder.stop()
                throw IllegalStateException("Cast cancelled")
            }
            session.audioPlayer = decoder
        }
        // Without a screen the decoder plays audio as soon as it arrives.
        decoder.handler.post(DecoderTask(decoder, true, 1))
        mainHandler.post(CastStartTask(session, activity, 1))
        while (activeSession === session) {
            val packet = PacketIo.readPacket(reader)
            when (packet.type) {
                3 -> decoder.submitPacket(false, packet.data, packet.timestamp, if (mode == 1) 4 else 1)
                4 -> decoder.handler.post(ResetTask(decoder, 0))
            }
            writer.writeInt(MAGIC)
            writer.flush()
        }
    }

    /**
     * A legacy sender sends its video over WebRTC. After the marker, version 2 and the ids, the
     * receiver sends its limits as ints: the lines (720 or 1080), the fps and the highest codec
     * (1 H.264, 2 HEVC). The sender answers with the marker and its SDP offer (writeUTF), the
     * receiver with its SDP answer (writeUTF), and the screen opens. The link then stays open and
     * silent: its end, CAST_STOP, or the data channel closing (or not open within 15 s) ends the
     * cast. The video session renders into the attached surface.
     */
    @JvmStatic
    fun runWebRtcNegotiation(
        activity: Activity,
        session: CastSession,
        socket: SSLSocket,
        maxResolution: Int,
        maxFps: Int,
        hevcAllowed: Boolean,
    ) {
        val writer = DataOutputStream(socket.outputStream)
        writer.writeInt(MAGIC)
        writer.writeInt(2)
        writer.writeUTF(session.sessionId)
        writer.writeUTF(session.streamId)
        writer.writeInt(maxResolution)
        writer.writeInt(maxFps)
        writer.writeInt(if (hevcAllowed) 2 else 1)
        writer.flush()
        val reader = DataInputStream(socket.inputStream)
        require(reader.readInt() == MAGIC)
        val offer = reader.readUTF()
        val codec = if (hevcAllowed && "H265/" in offer) 2 else 1
        require(codec == 2 || "H264/" in offer) { "No supported video codec" }
        val gate = Gate(codec, true, SessionCallbacks(session)::invoke)
        // The Gate closing (the data channel closed) closes the link, and so ends the cast.
        gate.onClose = Runnable { try { socket.close() } catch (_: Exception) {} }
        session.videoSession = gate
        val peer = webRtc.createPeerConnection(emptyList(), object : PeerConnection.Observer {
            override fun onDataChannel(dataChannel: DataChannel) = gate.attach(dataChannel)

            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
                (receiver.track() as? VideoTrack)?.addSink(gate)
            }
        })
        try {
            SdpResult().also { peer.setRemoteDescription(it, SessionDescription(SessionDescription.Type.OFFER, offer)) }.get(15, TimeUnit.SECONDS)
            val answer = SdpResult().also { peer.createAnswer(it, MediaConstraints()) }.get(15, TimeUnit.SECONDS)!!
            SdpResult().also { peer.setLocalDescription(it, answer) }.get(15, TimeUnit.SECONDS)
            mainHandler.post(CastStartTask(session, activity, 0))
            writer.writeUTF(answer.description)
            writer.flush()
            check(gate.awaitOpen(15000)) { "Data channel not open" }
            socket.soTimeout = 0
            reader.read()
            throw EOFException("Cast link ended")
        } finally {
            peer.dispose()
        }
    }
}

/** An SDP step of WebRTC as a future: the description made, or null once one is set. */
private class SdpResult : CompletableFuture<SessionDescription?>(), SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) { complete(description) }

    override fun onSetSuccess() { complete(null) }

    override fun onCreateFailure(error: String) { completeExceptionally(IllegalStateException(error)) }

    override fun onSetFailure(error: String) { completeExceptionally(IllegalStateException(error)) }
}
