/*
 * Passes the requested volume through AppUtils.normalizeVolume, stores the result on the decoder
 * and applies it at once to the current AudioTrack when one exists.
 */
package mirror.decode;

import android.media.AudioTrack;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import util.AppUtils;

/** 设置音量。 */
public final class VolumeAction implements Function0 {
    public final MirrorDecoder decoder;
    public final float volume;

    public VolumeAction(MirrorDecoder decoder, float volume) {
        this.decoder = decoder;
        this.volume = volume;
    }

    @Override
    public final Object invoke() {
        return b();
    }

    public final Object b() {
        float v = AppUtils.normalizeVolume(this.volume);
        MirrorDecoder decoder = this.decoder;
        decoder.volume = v;
        AudioTrack audioTrack = decoder.audioTrack;
        // With no track, the value is only stored in decoder.volume.
        if (audioTrack != null) audioTrack.setVolume(v);

        return Unit.INSTANCE;
    }
}
