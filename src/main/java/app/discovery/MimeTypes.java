package app.discovery;

import java.util.LinkedHashMap;

public final class MimeTypes {
    public static final LinkedHashMap MIME_TYPES = new LinkedHashMap(a.c_2.E0(36));

    static {
        // Extension keys are lower-case and case-sensitive, so lookups must lower-case first.
        // Several extensions share one type, such as mpg and mpeg.
        x3.a_2[] pairs = {new x3.a_2("mp4", "video/mp4"), new x3.a_2("m4v", "video/mp4"), new x3.a_2("mkv", "video/x-matroska"), new x3.a_2("mov", "video/quicktime"), new x3.a_2("avi", "video/x-msvideo"), new x3.a_2("webm", "video/webm"), new x3.a_2("wmv", "video/x-ms-wmv"), new x3.a_2("mpg", "video/mpeg"), new x3.a_2("mpeg", "video/mpeg"), new x3.a_2("ts", "video/mp2t"), new x3.a_2("m2ts", "video/mp2t"), new x3.a_2("mts", "video/mp2t"), new x3.a_2("flv", "video/x-flv"), new x3.a_2("3gp", "video/3gpp"), new x3.a_2("mp3", "audio/mpeg"), new x3.a_2("mp2", "audio/mpeg"), new x3.a_2("m4a", "audio/mp4"), new x3.a_2("aac", "audio/aac"), new x3.a_2("wav", "audio/wav"), new x3.a_2("flac", "audio/flac"), new x3.a_2("ogg", "audio/ogg"), new x3.a_2("opus", "audio/ogg"), new x3.a_2("wma", "audio/x-ms-wma"), new x3.a_2("amr", "audio/amr"), new x3.a_2("ac3", "audio/ac3"), new x3.a_2("eac3", "audio/eac3"), new x3.a_2("jpg", "image/jpeg"), new x3.a_2("jpeg", "image/jpeg"), new x3.a_2("png", "image/png"), new x3.a_2("gif", "image/gif"), new x3.a_2("webp", "image/webp"), new x3.a_2("bmp", "image/bmp"), new x3.a_2("tif", "image/tiff"), new x3.a_2("tiff", "image/tiff"), new x3.a_2("heic", "image/heic"), new x3.a_2("avif", "image/avif")};
        // The bound must equal the array length, now 36. A new pair is silently dropped unless
        // this number is raised. Removing a pair without lowering it throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 36; i++) {
            x3.a_2 pair = pairs[i];
            // LinkedHashMap keeps the array order. A repeated key would overwrite the earlier
            // entry.
            MIME_TYPES.put(pair.b, pair.c);
        }
        y3.i_2.y1(MIME_TYPES.values());
    }
}
