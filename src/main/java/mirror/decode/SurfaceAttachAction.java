/*
 * Switches the decoder to a new output surface or to none. Any accepted change first resets the
 * video and stores the surface. A detach then drops queued video and, unless audioReady is set,
 * releases the audio. An attach re-feeds the queued frames through feedVideo so they decode onto
 * the new surface.
 */
package mirror.decode;

import android.util.Log;
import android.view.Surface;
import java.util.List;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

/** 绑定/解绑视频 surface。 */
public final class SurfaceAttachAction implements Function0 {
    public final Surface surface;
    public final MirrorDecoder decoder;

    public SurfaceAttachAction(Surface surface, MirrorDecoder decoder) {
        this.surface = surface;
        this.decoder = decoder;
    }

    @Override
    public final Object invoke() {
        return b();
    }

    public final Object b() {
        MirrorDecoder decoder = this.decoder;
        Surface surface = this.surface;
        // 同一个仍有效的 surface 重复绑定时不做处理。
        if (surface == null || decoder.surface != surface || !surface.isValid()) {
            Log.i("MirrorDecode", "Surface attach: available=" + (surface != null) + " waiting=" + decoder.videoQueue.size());

            decoder.resetVideo(surface == null ? "surface-detached" : "surface-attached");

            decoder.surface = surface;
            if (surface == null) {
                if (!decoder.audioReady) decoder.releaseAudio();
                decoder.clearVideoQueue();
            } else {
                // 先取等待队列的快照再清空，然后把快照里的帧重新送入解码。
                List<MirrorDecoder.WaitingVideo> picturesToRestore = CollectionsKt.toList(decoder.videoQueue);
                decoder.clearVideoQueue();
                for (MirrorDecoder.WaitingVideo pending : picturesToRestore) {
                    MirrorDecoder.feedVideo(decoder, pending.data, pending.timestamp, pending.codec);
                }
            }
        }

        return Unit.INSTANCE;
    }
}
