package mirror.decode;

import android.media.AudioTrack;
import e4.a_2;
import f4.i_2;
import util.AppUtils;
import x3.d_2;

/** 设置音量。 */
public final class VolumeAction extends i_2 implements a_2 {
    public final MirrorDecoder decoder;
    public final float volume;

    public VolumeAction(MirrorDecoder decoder, float volume) {
        this.decoder = decoder;
        this.volume = volume;
    }

    @Override
    public final Object b() {
        float v = AppUtils.normalizeVolume(this.volume);
        MirrorDecoder decoder = this.decoder;
        // Kept even with no AudioTrack; setVolume is applied only when a track exists.
        decoder.volume = v;
        AudioTrack audioTrack = decoder.audioTrack;
        if (audioTrack != null) audioTrack.setVolume(v);

        return d_2.a;
    }
}
