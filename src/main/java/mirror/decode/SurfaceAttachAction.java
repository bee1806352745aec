package mirror.decode;

import android.util.Log;
import android.view.Surface;
import e4.a_2;
import f4.i_2;
import java.util.List;
import x3.d_2;

/** 绑定/解绑视频 surface。 */
public final class SurfaceAttachAction extends i_2 implements a_2 {
    public final Surface surface;
    public final MirrorDecoder decoder;

    public SurfaceAttachAction(Surface surface, MirrorDecoder decoder) {
        this.surface = surface;
        this.decoder = decoder;
    }

    @Override
    public final Object b() {
        MirrorDecoder decoder = this.decoder;
        Surface surface = this.surface;
        // 同一个仍有效的 surface 重复绑定时不做处理。
        if (surface == null || decoder.surface != surface || !surface.isValid()) {
            Log.i("MirrorDecode", "Surface attach: available=" + (surface != null) + " waiting=" + decoder.waitingPictures.size());

            // The reset runs before the new surface is stored.
            decoder.resetVideo(surface == null ? "surface-detached" : "surface-attached");

            decoder.surface = surface;
            if (surface == null) {
                // On detach, audio is released only while audioReady is false.
                if (!decoder.audioReady) decoder.releaseAudio();
                decoder.clearVideoQueue();
            } else {
                // 先取等待队列的快照再清空，然后把快照里的帧重新送入解码。
                List<MirrorDecoder.WaitingPicture> picturesToRestore = y3.i_2.x1(decoder.waitingPictures);
                decoder.clearVideoQueue();
                // These frames are fed after the new surface is stored.
                for (MirrorDecoder.WaitingPicture pending : picturesToRestore) {
                    MirrorDecoder.feedVideo(decoder, pending.data, pending.timestampUs, pending.flags);
                }
            }
        }

        return d_2.a;
    }
}
