package app.tls;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

/**
 * The mirror settings (height, frame rate, codec, statistics overlay) in one preferences file. The
 * callers name each setting in two or three ways; every name reads the same key.
 */
public final class NetworkInfo {
    /** Codec value that offers HEVC first; "h264" keeps the sender on H.264. */
    public static final String CODEC_AUTO = "auto";

    public static final List<Integer> mirrorHeights = Arrays.asList(720, 1080);
    public static final List<Integer> mirrorFpsValues = Arrays.asList(30, 60);
    public static final List<String> mirrorCodecs = Arrays.asList("h264", CODEC_AUTO);
    public static final List<Integer> RESOLUTIONS = mirrorHeights;
    public static final List<Integer> FRAME_RATES = mirrorFpsValues;
    public static final List<String> CODECS = mirrorCodecs;

    private NetworkInfo() {
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mirror", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences(Context context) {
        return prefs(context);
    }

    public static int mirrorHeight(Context context) {
        return prefs(context).getInt("mirrorHeight", 1080);
    }

    public static int getResolution(Context context) {
        return mirrorHeight(context);
    }

    public static int screenHeight(Context context) {
        return mirrorHeight(context);
    }

    public static int mirrorFps(Context context) {
        return prefs(context).getInt("mirrorFps", 30);
    }

    public static int getFrameRate(Context context) {
        return mirrorFps(context);
    }

    public static int frameRate(Context context) {
        return mirrorFps(context);
    }

    public static String mirrorCodec(Context context) {
        return prefs(context).getString("mirrorCodec", CODEC_AUTO);
    }

    public static String getCodec(Context context) {
        return mirrorCodec(context);
    }
}
