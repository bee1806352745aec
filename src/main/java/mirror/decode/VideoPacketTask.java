/*
 * Handles one received video packet on the decode thread. It records the largest gap between
 * packet receipts in ms, counts the packet, and passes data, sender timestamp and codec value to
 * MirrorDecoder.feedVideo, which does all parsing and decoding.
 */
package mirror.decode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class VideoPacketTask extends Lambda implements Function0 {
	public final MirrorDecoder decoder;
	public final long receivedNs;
	public final byte[] data;
	public final long timestamp;
	public final int codec;

	public VideoPacketTask(MirrorDecoder decoder, long receivedNs, byte[] data, long timestamp, int codec) {
		super(0);
		this.decoder = decoder;
		this.receivedNs = receivedNs;
		this.data = data;
		this.timestamp = timestamp;
		this.codec = codec;
	}

	@Override
	public final Object invoke() {
		MirrorDecoder decoder = this.decoder;
		long lastNs = decoder.lastVideoNs;
		long now = this.receivedNs;
		// The first packet only sets lastVideoNs, since there is no earlier receipt to measure
		// from.
		if (lastNs != 0L) {
			decoder.maxVideoGapMs = Math.max(decoder.maxVideoGapMs, (now - lastNs) / 1000000L);
		}
		decoder.lastVideoNs = now;
		decoder.videoPackets++;
		MirrorDecoder.feedVideo(decoder, this.data, this.timestamp, this.codec);
		return Unit.INSTANCE;
	}
}
