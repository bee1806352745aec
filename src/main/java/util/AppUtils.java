package util;

import java.security.cert.X509Certificate;

/** The project's own helpers: the platform trust manager's empty issuer list and AirPlay's volume clamp. */
public final class AppUtils {
    private AppUtils() {}

    /** The platform trust manager names no accepted issuers. */
    public static final X509Certificate[] acceptedIssuers = new X509Certificate[0];

    /** A linear gain clamped to [0, 1] (AirPlay's volume, already linear). */
    public static float normalizeVolume(float volume) {
        return volume < 0F ? 0F : Math.min(volume, 1F);
    }
}
