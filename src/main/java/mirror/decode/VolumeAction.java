package mirror.decode;

import android.media.AudioTrack;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;

/** 设置音量。 */
public final class VolumeAction extends Lambda implements Function0 {
    public final MirrorDecoder decoder;
    public final float volume;

    public VolumeAction(MirrorDecoder decoder, float volume) {
        super(0);
        this.decoder = decoder;
        this.volume = volume;
    }

    @Override
    public final Object invoke() {
        float v = RangesKt.coerceIn(this.volume, 0.0F, 1.0F);
        MirrorDecoder decoder = this.decoder;
        // Kept even with no AudioTrack; setVolume is applied only when a track exists.
        decoder.volume = v;
        AudioTrack audioTrack = decoder.audioTrack;
        if (audioTrack != null) audioTrack.setVolume(v);

        return Unit.INSTANCE;
    }
}
