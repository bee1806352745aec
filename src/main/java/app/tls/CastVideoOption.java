/*
 * Describes one candidate cast video configuration as an immutable value. Its constructor throws
 * IllegalArgumentException for any field out of range. Equality, hashing and the text form cover
 * all six fields. The nested selector filters candidates by caps and a caller predicate, orders
 * them with the highest resolution, frame rate and codec first, and returns the top one or null.
 */
package app.tls;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

public final class CastVideoOption {

    public final int resolution;

    public final int width;

    public final int height;

    public final int fps;

    public final int codec;

    public final int bitrate;


    /**
     * Copies every field except the size. The copy goes through the constructor checks again, so a
     * size too large for the resolution throws.
     */
    public static CastVideoOption withSize(CastVideoOption castVideoOption, int width, int height) {
        return new CastVideoOption(castVideoOption.resolution, width, height, castVideoOption.fps, castVideoOption.codec, castVideoOption.bitrate);
    }

    /** The same option with another size (the form the Kotlin callers use). */
    public final CastVideoOption withSize(int width, int height) {
        return withSize(this, width, height);
    }

    public CastVideoOption(int resolution, int width, int height, int fps, int codec, int bitrate) {
        this.resolution = resolution;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.codec = codec;
        this.bitrate = bitrate;
        if (!(resolution == 720 || resolution == 1080)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // Each side must be between 16 and 1920 pixels, in either orientation.
        if (!(16 <= width && width < 1921) || !(16 <= height && height < 1921)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // The short side may not exceed the resolution, and the long side may not exceed
        // resolution*16/9 in integer math. That limit is 1280 for 720 and 1920 for 1080, so
        // 1280x720 and 720x1280 both pass at 720, while 1920x1080 fails at 720.
        if (Math.min(width, height) > resolution || Math.max(width, height) > (resolution * 16) / 9) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        if (fps != 30 && fps != 60) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        if (codec != 1 && codec != 2) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // Accepts 100000 through 40000000 inclusive.
        if (100000 > bitrate || bitrate >= 40000001) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CastVideoOption)) {
            return false;
        }
        CastVideoOption castVideoOption = (CastVideoOption) obj;
        if (resolution != castVideoOption.resolution || width != castVideoOption.width || height != castVideoOption.height || fps != castVideoOption.fps || codec != castVideoOption.codec) {
            return false;
        }
        return bitrate == castVideoOption.bitrate;
    }

    public final int hashCode() {
        // Folds resolution, width, height, fps, codec and bitrate in that order with the usual
        // multiplier of 31, which is consistent with equals.
        return Integer.hashCode(bitrate) + ((Integer.hashCode(codec) + ((Integer.hashCode(fps) + ((Integer.hashCode(height) + ((Integer.hashCode(width) + (Integer.hashCode(resolution) * 31)) * 31)) * 31)) * 31)) * 31);
    }


    public final String toString() {
        StringBuilder sb = new StringBuilder("CastVideoOption(resolution=");
        sb.append(resolution);
        sb.append(", width=");
        sb.append(width);
        sb.append(", height=");
        sb.append(height);
        sb.append(", fps=");
        sb.append(fps);
        sb.append(", codec=");
        sb.append(codec);
        sb.append(", bitrate=");
        sb.append(bitrate);
        sb.append(")");
        return sb.toString();
    }

    /** CastVideoOptionSelector.selectBest, called on CastVideoOption. */
    public static CastVideoOption selectBest(ArrayList list, int maxResolution, int maxFps, boolean hevcAllowed, Function1 filter) {
        return CastVideoOptionSelector.selectBest(list, maxResolution, maxFps, hevcAllowed, filter);
    }

    public static final class CastVideoOptionSelector {

        public static CastVideoOption selectBest(ArrayList list, int maxResolution, int maxFps, boolean hevcAllowed, Function1 filter) {
            ArrayList arrayList = new ArrayList();
            for (Object obj : list) {
                CastVideoOption castVideoOption = (CastVideoOption) obj;
                // A candidate survives only if it is within both caps, is codec 1 unless HEVC is
                // allowed, and passes the predicate. Because of short-circuiting, the predicate is
                // never called for candidates the earlier checks reject.
                boolean matches = castVideoOption.resolution <= maxResolution && castVideoOption.fps <= maxFps && (hevcAllowed || castVideoOption.codec == 1) && ((Boolean) filter.invoke(castVideoOption)).booleanValue();
                if (matches) {
                    arrayList.add(obj);
                }
            }
            // Ties are broken step by step: resolution descending, then fps descending, then codec
            // descending. At an equal 1080 and 60, codec 2 therefore sorts before codec 1.
            List sorted = CollectionsKt.sortedWith(arrayList, new CodecComparator<>(new FpsComparator<>(new ResolutionComparator<>())));
            if (sorted.isEmpty()) {
                return null;
            }
            return (CastVideoOption) sorted.get(0);
        }
    }
}
