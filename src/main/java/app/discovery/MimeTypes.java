/*
 * Static lookup from a lowercase file extension, without the dot, to its MIME type for common
 * video, audio and image formats, filled once when the class loads.
 */
package app.discovery;

import java.util.LinkedHashMap;

public final class MimeTypes {
    /**
     * Sized with mapCapacity for 36 entries so that filling it causes no rehash, and LinkedHashMap
     * keeps the listing order when iterated. Keys are case sensitive, so "MP4" finds nothing.
     */
    public static final LinkedHashMap<String, String> MIME_TYPES = new LinkedHashMap<>(kotlin.collections.MapsKt.mapCapacity(36));

    static {
        kotlin.Pair[] pairs = {new kotlin.Pair("mp4", "video/mp4"), new kotlin.Pair("m4v", "video/mp4"), new kotlin.Pair("mkv", "video/x-matroska"), new kotlin.Pair("mov", "video/quicktime"), new kotlin.Pair("avi", "video/x-msvideo"), new kotlin.Pair("webm", "video/webm"), new kotlin.Pair("wmv", "video/x-ms-wmv"), new kotlin.Pair("mpg", "video/mpeg"), new kotlin.Pair("mpeg", "video/mpeg"), new kotlin.Pair("ts", "video/mp2t"), new kotlin.Pair("m2ts", "video/mp2t"), new kotlin.Pair("mts", "video/mp2t"), new kotlin.Pair("flv", "video/x-flv"), new kotlin.Pair("3gp", "video/3gpp"), new kotlin.Pair("mp3", "audio/mpeg"), new kotlin.Pair("mp2", "audio/mpeg"), new kotlin.Pair("m4a", "audio/mp4"), new kotlin.Pair("aac", "audio/aac"), new kotlin.Pair("wav", "audio/wav"), new kotlin.Pair("flac", "audio/flac"), new kotlin.Pair("ogg", "audio/ogg"), new kotlin.Pair("opus", "audio/ogg"), new kotlin.Pair("wma", "audio/x-ms-wma"), new kotlin.Pair("amr", "audio/amr"), new kotlin.Pair("ac3", "audio/ac3"), new kotlin.Pair("eac3", "audio/eac3"), new kotlin.Pair("jpg", "image/jpeg"), new kotlin.Pair("jpeg", "image/jpeg"), new kotlin.Pair("png", "image/png"), new kotlin.Pair("gif", "image/gif"), new kotlin.Pair("webp", "image/webp"), new kotlin.Pair("bmp", "image/bmp"), new kotlin.Pair("tif", "image/tiff"), new kotlin.Pair("tiff", "image/tiff"), new kotlin.Pair("heic", "image/heic"), new kotlin.Pair("avif", "image/avif")};
        // The bound 36 must equal pairs.length: a longer array leaves entries out, and a shorter
        // one throws ArrayIndexOutOfBoundsException. Several extensions share one type, as mpg and
        // mpeg both give video/mpeg.
        for (int i = 0; i < 36; i++) {
            kotlin.Pair pair = pairs[i];
            MIME_TYPES.put((String) pair.getFirst(), (String) pair.getSecond());
        }
    }
}
