/*
 * Runs on each 5 ms poll of MirrorDecoder. It drains the video codec, then the audio codec, then
 * writes due PCM, so freshly decoded audio reaches the track in the same pass. Every 5 s it logs
 * video and audio totals and then zeroes only the four maxima, so each maximum covers one interval
 * while the totals keep growing.
 */
package mirror.decode;

import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class StatsTask extends Lambda implements Function0 {
	public final MirrorDecoder decoder;

	public StatsTask(MirrorDecoder decoder) {
		super(0);
		this.decoder = decoder;
	}

	@Override
	public final Object invoke() {
		MirrorDecoder decoder = this.decoder;
		decoder.drainVideo();
		decoder.drainAudio();
		decoder.writePcm();
		long nanoTime = System.nanoTime();
		// Logs the counters every 5 s and resets the maxima.
		if (nanoTime >= decoder.nextStatsNs) {
			// The next log is scheduled from now rather than from the old deadline, so a late poll
			// shifts later logs.
			decoder.nextStatsNs = nanoTime + 5000000000L;
			AudioTrack track = decoder.audioTrack;
			// The underrun count needs API 24 and a track; otherwise it is logged as null.
			Integer underruns = Build.VERSION.SDK_INT >= 24 && track != null ? Integer.valueOf(track.getUnderrunCount()) : null;
			StringBuilder builder = new StringBuilder("Video totals: packets=").append(decoder.videoPackets).append(" inputs=")
					.append(decoder.videoInputs).append(" outputs=").append(decoder.videoOutputs).append(" rendered=").append(decoder.renderedFrames)
					.append(" lateDrops=").append(decoder.lateDrops).append(" maxRenderGapMs=").append(decoder.maxRenderGapMs).append(" needsKey=")
					.append(decoder.decoderNeedsKey).append(" reset=").append(decoder.resetReason).append(" skippedUntilKey=").append(decoder.skippedUntilKey)
					.append(" paused=").append(decoder.paused).append(" surface=");
			Surface surface = decoder.surface;
			// The surface is logged as its validity, or as null when none is attached.
			Log.i("MirrorDecode",
					builder.append(surface != null ? Boolean.valueOf(surface.isValid()) : null).append(" ready=")
					.append(decoder.h264.isConfigured()).append(" maxArrivalGapMs=").append(decoder.maxVideoGapMs).toString());
			Log.i("MirrorDecode",
					"Audio totals: ingressDrop=" + decoder.ingressDrops.get() + " codecDrop=" + decoder.audioCodecDrops + " pcmOverflow=" + decoder.pcmOverflows
					+ " pcmLate=" + decoder.pcmLate + " queuedPcmBytes=" + decoder.queuedPcmBytes + " writtenFrames=" + decoder.pcmWrittenFrames + " trackUnderruns="
					+ underruns + " maxArrivalGapMs=" + decoder.maxAudioGapMs + " maxDispatchMs=" + decoder.maxAudioDispatchMs);
			decoder.maxRenderGapMs = 0L;
			decoder.maxVideoGapMs = 0L;
			decoder.maxAudioGapMs = 0L;
			decoder.maxAudioDispatchMs = 0L;
		}
		return Unit.INSTANCE;
	}
}
