package app.tls;

import android.media.MediaCodecInfo;
import f4.Intrinsics;

import java.util.Comparator;

/**
 * Sorts codec infos by their software-only flag from isSoftwareCodec. P decides which side comes
 * first.
 */
public final class CodecSoftwareComparator<T> implements Comparator {

    public final CodecSupport support;

    @Override
    public final int compare(Object t, Object t2) {
        CodecSupport codecSupport = support;
        MediaCodecInfo mediaCodecInfo = (MediaCodecInfo) t;
        Intrinsics.d(mediaCodecInfo, "it");
        Boolean firstSoftware = CodecSupport.isSoftwareCodec(codecSupport, mediaCodecInfo);
        MediaCodecInfo mediaCodecInfo2 = (MediaCodecInfo) t2;
        Intrinsics.d(mediaCodecInfo2, "it");
        return a.c_2.P(firstSoftware, CodecSupport.isSoftwareCodec(codecSupport, mediaCodecInfo2));
    }

    public CodecSoftwareComparator(CodecSupport codecSupport) {
        support = codecSupport;
    }
}
