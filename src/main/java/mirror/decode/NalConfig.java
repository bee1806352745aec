package mirror.decode;

import g4.e_2;
import y3.d_2;

/**
 * 解码器配置数据（VPS/SPS/PPS）的缓存。
 */
public final class NalConfig {
    public int format;
    public byte[] vps = null;
    public byte[] sps = null;
    public byte[] pps = null;

    /** 在指定区间的字节前加上 4 字节起始码 00 00 00 01。 */
    public static byte[] buildNalUnit(byte[] bytes, e_2 ref) {
        // Start code plus the inclusive range b..c, e.g. b=10, c=19 gives 4 + 10 = 14 bytes.
        byte[] nal = new byte[ref.c + 4 - ref.b + 1];
        // New arrays are zeroed, so only byte 3 is set to get 00 00 00 01.
        nal[3] = 1;
        d_2.o1(bytes, 4, ref.b, nal, ref.c + 1);

        return nal;
    }

    /** 需要 SPS 和 PPS；format 不为 1 时还需要 VPS。 */
    public final boolean isConfigured() {
        // format 1 is the only value that needs no VPS.
        return sps != null && pps != null && (format == 1 || vps != null);
    }
}
