/*
 * Handles one received audio packet on the decode thread. It first records the arrival-gap and
 * dispatch-delay maxima on the shared MirrorDecoder. Then, unless the decoder is paused or has
 * neither audioReady nor a surface, it routes the bytes by codec value. Value 1 is copied straight
 * into the PCM queue. Values 4 and 8 make sure an AAC MediaCodec for that value is running, admit
 * the packet into the bounded aacQueue and drain the codec. Switching between values tears down
 * all audio state through releaseAudio first.
 */
package mirror.decode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public final class AudioPacketTask extends Lambda implements Function0 {
	public final MirrorDecoder decoder;
	public final long receivedNs;
	public final byte[] data;
	public final long timestamp;
	public final int codec;

	public AudioPacketTask(MirrorDecoder decoder, long receivedNs, byte[] data, long timestamp, int codec) {
		super(0);
		this.decoder = decoder;
		this.receivedNs = receivedNs;
		this.data = data;
		this.timestamp = timestamp;
		this.codec = codec;
	}

	@Override
	public final Object invoke() {
		try {
			MirrorDecoder decoder = this.decoder;
			long lastNs = decoder.lastAudioNs;
			long now = this.receivedNs;
			if (lastNs != 0L) {
				// Gap in ms between this packet's receipt and the previous one's; skipped for the
				// first packet, while lastAudioNs is still 0.
				decoder.maxAudioGapMs = Math.max(decoder.maxAudioGapMs, (now - lastNs) / 1000000L);
			}
			decoder.lastAudioNs = now;
			// How long the packet waited between receipt and running here, in ms; e.g. received at
			// 10,000,000 ns and run at 25,000,000 ns gives 15.
			decoder.maxAudioDispatchMs = Math.max(decoder.maxAudioDispatchMs, (System.nanoTime() - now) / 1000000L);
			// Packets that arrive while paused, or before audio is ready and with no surface, are
			// discarded; the statistics above are still updated for them.
			if (!decoder.paused && (decoder.audioReady || decoder.surface != null)) {
				byte[] data = this.data;
				long timestamp = this.timestamp;
				int value = this.codec;
				if (value == 1) {
					// Raw 16-bit stereo PCM.
					if (!(data.length % 4 == 0)) {
						// Rejects a length that is not a whole number of 4-byte frames (2 channels
						// x 2 bytes); the exception leaves through invoke.
						throw new IllegalArgumentException("Failed requirement.".toString());
					}
					// The output is recreated only when the last packet used another codec value
					// or no track exists; releaseAudio also drops any AAC decoder and queued PCM.
					if (decoder.audioConfig != 1 || decoder.audioTrack == null) {
						decoder.releaseAudio();
						decoder.audioConfig = 1;
						decoder.configureAudio(44100, 2);
					}
					// Copied into a direct buffer because queuePcm keeps the buffer in pcmQueue,
					// and writePcm consumes it later, possibly over several writes.
					ByteBuffer allocateDirect = ByteBuffer.allocateDirect(data.length);
					allocateDirect.put(data);
					allocateDirect.flip();
					decoder.queuePcm(decoder.toRenderTimeNs(timestamp), allocateDirect);
				} else {
					// Only values 4 and 8 reach the AAC path; any other value throws.
					if (!(value == 4 || value == 8)) {
						throw new IllegalArgumentException("Failed requirement.".toString());
					}
					// A running decoder is reused only for the same codec value; a switch between
					// 4 and 8 rebuilds it with the other profile number.
					if (decoder.audioCodec == null || decoder.audioConfig != value) {
						decoder.releaseAudio();
						decoder.audioConfig = value;
						int aacProfile;
						// Value 8 asks for profile 39 and value 4 for profile 2; the same number
						// drives the decoder search below.
						if (value == 8) {
							aacProfile = 39;
						} else {
							aacProfile = 2;
						}
						MediaFormat mediaFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
						mediaFormat.setInteger("aac-profile", aacProfile);
						mediaFormat.setByteBuffer("", ByteBuffer.wrap(value == 8 ? new byte[]{} : new byte[]{}));
						// First AAC decoder that supports the wanted profile.
						MediaCodecInfo[] codecInfos = new MediaCodecList(0).getCodecInfos();
						int length = codecInfos.length;
						int i = 0;
						MediaCodecInfo info;
						// Leaves info null when the list is exhausted, otherwise at the first
						// matching entry; encoders and decoders without the AAC type never match.
						while (true) {
							if (i >= length) {
								info = null;
								break;
							}
							info = codecInfos[i];
							boolean matches = false;
							if (!info.isEncoder()) {
								String[] supportedTypes = info.getSupportedTypes();
								boolean supportsAac = false;
								for (int j = 0; j < supportedTypes.length; j++) {
									// Case-insensitive comparison of the supported type names.
									if (StringsKt.equals(supportedTypes[j], "audio/mp4a-latm", true)) {
										supportsAac = true;
										break;
									}
								}
								if (supportsAac) {
									MediaCodecInfo.CodecProfileLevel[] profileLevels = info.getCapabilitiesForType("audio/mp4a-latm").profileLevels;
									for (int k = 0; k < profileLevels.length; k++) {
										if (profileLevels[k].profile == aacProfile) {
											matches = true;
											break;
										}
									}
								}
							}
							if (matches) {
								break;
							}
							i++;
						}
						MediaCodec audioCodec;
						// Falls back to the platform's default AAC decoder when no listed decoder
						// claims the profile.
						if (info == null) {
							audioCodec = MediaCodec.createDecoderByType("audio/mp4a-latm");
						} else {
							audioCodec = MediaCodec.createByCodecName(info.getName());
						}
						decoder.audioCodec = audioCodec;
						// No output surface, crypto or flags: decoded PCM is read back in
						// drainAudio.
						audioCodec.configure(mediaFormat, null, null, 0);
						audioCodec.start();
						Log.i("MirrorDecode", "Starting AAC audio decoder: codec=" + value);
					}
					ArrayDeque<MirrorDecoder.AacPacket> aacQueue = decoder.aacQueue;
					// Admits at most 32 queued packets and 2 MiB of pending bytes. Draining first
					// frees room by moving packets into free codec input buffers; only if the
					// queue is still full is this packet dropped and counted.
					if (aacQueue.size() >= 32 || decoder.pendingAudioBytes + data.length > 2097152) {
						decoder.drainAudio();
						if (aacQueue.size() >= 32 || decoder.pendingAudioBytes + data.length > 2097152) {
							decoder.audioCodecDrops++;
							return Unit.INSTANCE;
						}
					}
					// The codec timestamp is microseconds since pcmStartNs, so drainAudio can turn
					// an output's presentationTimeUs back into a nanoTime instant.
					aacQueue.add(new MirrorDecoder.AacPacket((decoder.toRenderTimeNs(timestamp) - decoder.pcmStartNs) / 1000, data));
					decoder.pendingAudioBytes += data.length;
					decoder.drainAudio();
				}
			}
			return Unit.INSTANCE;
		} catch (Throwable thrown) {
			// Rethrows any throwable, including checked ones such as IOException from codec
			// creation, without a throws clause.
			throw sneakyThrow(thrown);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
