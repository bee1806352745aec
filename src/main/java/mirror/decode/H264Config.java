/*
 * Holds the parameter-set NAL units for the stream and reports whether enough of them are present
 * to configure a decoder.
 */
package mirror.decode;

import kotlin.collections.ArraysKt;
import kotlin.ranges.IntRange;

/**
 * 解码器配置数据（VPS/SPS/PPS）的缓存。
 */
public final class H264Config {
    public int codec;
    public byte[] vps = null;
    public byte[] sps = null;
    public byte[] pps = null;

    /** 在指定区间的字节前加上 4 字节起始码 00 00 00 01。 */
    public static byte[] slice(byte[] bytes, IntRange range) {
        // The length is the inclusive range size plus four start-code bytes: range 10..19 gives 14
        // bytes, with bytes 0..2 left zero by array initialisation.
        byte[] nal = new byte[range.getLast() + 4 - range.getFirst() + 1];
        nal[3] = 1;
        ArraysKt.copyInto(bytes, nal, 4, range.getFirst(), range.getLast() + 1);

        return nal;
    }

    /** 需要 SPS 和 PPS；format 不为 1 时还需要 VPS。 */
    public final boolean isConfigured() {
        return sps != null && pps != null && (codec == 1 || vps != null);
    }
}
