/*
 * Opens a TLS socket to the remote host named in the link JSON, using an SSL context built from
 * the link's fingerprint, and then follows one of three paths. Audio-only sessions go to
 * runMediaReceive, and legacy sessions go to runWebRtcNegotiation. Otherwise the task runs a
 * binary handshake on the socket: it sends its identifiers, reads the offered video options and
 * audio mode, and answers with its choices. It then reads the peer's audio choice and feeds
 * packets to a MirrorDecoder published on the session, acknowledging each packet until the session
 * stops being active. Any error is posted to the main handler, and the socket and video session
 * are closed on every exit.
 */
package app.airplay

import android.app.Activity
import android.content.Context
import android.util.Log
import app.dispatch.DispatchTask
import app.tls.CastVideoOption
import app.tls.CodecSupport
import app.tls.PacketIo
import app.tls.TlsIdentityFactory
import mirror.decode.MirrorDecoder
import mirror.decode.ResetTask
import mirror.decode.SetPictureCommand
import org.json.JSONObject
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import javax.net.ssl.SSLSocket

class SocketConnectTask(
    val context: Context,
    val link: JSONObject,
    val session: CastSession,
    val port: Int,
    val activity: Activity,
    val legacyProtocol: Boolean,
    val width: Int,
    val height: Int,
    val landscape: Boolean,
) : Runnable {
    override fun run() {
        try {
            val factory = TlsIdentityFactory.createSslContext(
                context,
                link.getString("fingerprint"),
            ).socketFactory
            val socket = factory.createSocket() as SSLSocket
            // The socket is stored on the session before connecting, so the finally block can
            // close it even if the connect fails.
            session.socket = socket
            // If another session became active meanwhile, this throws, the error is posted, and
            // finally closes the unconnected socket.
            check(CastManager.activeSession === session)
            // The connect waits at most 8000 ms.
            socket.connect(
                InetSocketAddress(link.getString("remoteHost"), port),
                8000,
            )
            // Each blocking read afterwards waits at most 15000 ms, so a peer that goes silent
            // ends the task with a timeout exception.
            socket.soTimeout = 15000
            socket.tcpNoDelay = true
            socket.startHandshake()
            if (session.audioOnly) {
                CastManager.runMediaReceive(activity, session, socket, legacyProtocol)
            } else if (legacyProtocol) {
                CastManager.runWebRtcNegotiation(activity, session, socket, width, height, landscape)
            } else {
                val writer = DataOutputStream(socket.outputStream)
                // 1380991821 marks the start of every protocol message
                writer.writeInt(1380991821)
                writer.writeInt(3)
                writer.writeUTF(link.getString("sessionId"))
                writer.writeUTF(session.streamId)
                writer.flush()
                val reader = DataInputStream(socket.inputStream)
                // The reply must begin with the same marker; otherwise require throws
                // IllegalArgumentException.
                require(reader.readInt() == 1380991821)
                val videoOptions = PacketIo.readVideoOptions(reader)
                val proposedAudio = PacketIo.readAudioMode(reader)
                // audio mode 1 is AAC-LC, 0 is no audio
                val supportedAudio = if (
                    proposedAudio == 1 && MirrorDecoder.aacSupport.isAacSupported
                ) {
                    1
                } else {
                    0
                }
                val selectedVideo = CastVideoOption.selectBest(
                    videoOptions, width, height, landscape, NonEmptyCheck.INSTANCE,
                )
                // When selectBest returns null, indexOfFirst yields -1. That answer is sent and
                // flushed before the null check below throws, so the peer still receives -1.
                writer.writeInt(videoOptions.indexOfFirst { it == selectedVideo })
                PacketIo.writeAudioMode(writer, supportedAudio)
                writer.flush()
                if (selectedVideo == null) throw IllegalArgumentException("No compatible video configuration")
                require(reader.readInt() == 1380991821)
                val selectedAudio = PacketIo.readAudioMode(reader)
                // The peer may decline audio with 0 but may not choose a mode this side did not
                // accept.
                require(
                    selectedAudio == 0 || selectedAudio == supportedAudio,
                )
                // Audio packets are allowed only while audioPending is true, which happens only
                // when AAC was agreed. After an audio end packet, any further audio packet fails
                // the require checks below.
                var audioPending = selectedAudio == 1
                Log.i(
                    "RpMediaCast",
                    "Negotiated audio: mode=$selectedAudio (1=AAC-LC 44100Hz stereo)",
                )
                session.videoWidth = selectedVideo.width
                session.videoHeight = selectedVideo.height
                Log.i(
                    "RpMediaCast",
                    "Negotiated video: ${selectedVideo.width}x${selectedVideo.height} " +
                        "${selectedVideo.fps}fps codec=${selectedVideo.codec} bitrate=${selectedVideo.bitrate}",
                )
                val mirrorDecoder = MirrorDecoder(
                    SessionCallbacks(session),
                    SessionCallbacks(session),
                )
                // The active check and the assignment to session.audioPlayer are made together
                // under the session lock. If the session was replaced, the new decoder is stopped
                // here and never stored.
                synchronized(session) {
                    if (CastManager.activeSession !== session) {
                        mirrorDecoder.stop()
                        throw IllegalStateException("Cast cancelled")
                    }
                    session.audioPlayer = mirrorDecoder
                }
                // The negotiated size is posted to the decoder's handler before any packet is
                // submitted.
                mirrorDecoder.handler.post(
                    SetPictureCommand(
                        selectedVideo.width, selectedVideo.height, 0, mirrorDecoder,
                    ),
                )
                CastManager.mainHandler.post(DispatchTask(session, activity, context, 13))
                // The loop rechecks the active session after every packet, so a replaced session
                // is noticed only once the current blocking read returns or times out.
                while (CastManager.activeSession === session) {
                    val packet = PacketIo.readPacket(reader)
                    when (packet.type) {
                        // Types 1 and 2 are both submitted as video with the negotiated codec.
                        // Audio packets below are submitted with codec value 4.
                        1, 2 -> mirrorDecoder.submitPacket(
                            true, packet.data, packet.timestamp, selectedVideo.codec,
                        )
                        3 -> {
                            require(audioPending) { "Unexpected audio packet" }
                            mirrorDecoder.submitPacket(
                                false, packet.data, packet.timestamp, 4,
                            )
                        }
                        4 -> {
                            require(audioPending) { "Unexpected audio end" }
                            mirrorDecoder.handler.post(
                                ResetTask(mirrorDecoder, 0),
                            )
                            audioPending = false
                        }
                        // The payload is read as two big-endian ints, width then height.
                        5 -> {
                            val buffer = ByteBuffer.wrap(packet.data)
                            val changed = selectedVideo.withSize(
                                buffer.int,
                                buffer.int,
                            )
                            // Only the negotiated size or its swap is accepted. For example, a
                            // 1280x720 session accepts 1280x720 or 720x1280, while 1024x768 fails
                            // the require.
                            require(changed == selectedVideo || changed == selectedVideo.withSize(selectedVideo.height, selectedVideo.width))
                            require(CodecSupport.INSTANCE.findEncodersFor(changed).isNotEmpty()) { "Unsupported rotated video size" }
                            mirrorDecoder.handler.post(
                                SetPictureCommand(changed.width, changed.height, 0, mirrorDecoder),
                            )
                        }
                    }
                    // Every packet, including an unknown type, is acknowledged with the marker
                    // before the next read.
                    writer.writeInt(1380991821)
                    writer.flush()
                }
            }
        } catch (error: Exception) {
            CastManager.mainHandler.post(
                SessionErrorTask(session, error, 0),
            )
        } finally {
            // Each close swallows any Throwable, so a failure closing the socket does not skip
            // closing the video session.
            try { session.socket?.close() } catch (_: Throwable) {}
            try { session.videoSession?.close() } catch (_: Throwable) {}
        }
    }
}
