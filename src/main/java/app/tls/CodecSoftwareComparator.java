/*
 * Orders codec entries so hardware codecs come before software ones, applying CodecSupport's
 * software test to each side.
 */
package app.tls;

import android.media.MediaCodecInfo;
import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class CodecSoftwareComparator<T> implements Comparator {

    public final CodecSupport support;

    @Override
    public final int compare(Object t, Object t2) {
        CodecSupport codecSupport = support;
        MediaCodecInfo mediaCodecInfo = (MediaCodecInfo) t;
        Intrinsics.checkNotNullExpressionValue(mediaCodecInfo, "it");
        Boolean firstSoftware = CodecSupport.isSoftwareCodec(codecSupport, mediaCodecInfo);
        MediaCodecInfo mediaCodecInfo2 = (MediaCodecInfo) t2;
        Intrinsics.checkNotNullExpressionValue(mediaCodecInfo2, "it");
        // Booleans compare false before true, so a codec that is not software-only sorts first.
        // Equal flags keep their relative order because Kotlin's sortedWith is stable.
        return ComparisonsKt.compareValues(firstSoftware, CodecSupport.isSoftwareCodec(codecSupport, mediaCodecInfo2));
    }

    public CodecSoftwareComparator(CodecSupport codecSupport) {
        support = codecSupport;
    }
}
