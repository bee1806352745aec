/*
 * Probes the device's codec list to find the codecs that can handle a given cast video option.
 * findEncodersFor walks the regular codec list and keeps codecs that match the option's mime, do
 * not require secure or tunneled playback, list profile value 1 and pass the size and rate check.
 * It returns their names with hardware codecs first. The static helpers decide software status by
 * API level or name prefix and test size and rate, with a relaxed check based on measured frame
 * rates and a special case that retries a portrait size rotated.
 */
package app.tls;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Range;

import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

public final class CodecSupport {
    /**
     * Stateless singleton; the helpers receive it only as a receiver.
     */
    public static final CodecSupport INSTANCE = new CodecSupport();

    /**
     * From API 29 the platform flag decides. Below that, a name starting with one of the listed
     * prefixes, compared ignoring case, counts as software.
     */
    public static final boolean isSoftwareCodec(CodecSupport codecSupport, MediaCodecInfo mediaCodecInfo) {
        codecSupport.getClass();
        if (Build.VERSION.SDK_INT >= 29) {
            return mediaCodecInfo.isSoftwareOnly();
        }
        String name = mediaCodecInfo.getName();
        Intrinsics.checkNotNullExpressionValue(name, "info.name");
        if (StringsKt.startsWith(name, "OMX.google.", true)) {
            return true;
        }
        String name2 = mediaCodecInfo.getName();
        Intrinsics.checkNotNullExpressionValue(name2, "info.name");
        if (StringsKt.startsWith(name2, "c2.android.", true)) {
            return true;
        }
        String name3 = mediaCodecInfo.getName();
        Intrinsics.checkNotNullExpressionValue(name3, "info.name");
        return StringsKt.startsWith(name3, "c2.google.", true);
    }

    /**
     * Applies only to portrait options that the codec rejects as given. The codec must be an
     * encoder with one of the two listed names, both sides must match its alignment, and the
     * rotated size must pass the relaxed rate check. Example: 1080x1920 is unsupported, but
     * 1920x1080 at an achievable 30 fps gives true.
     */
    public static boolean isHisiEncoderSupported(MediaCodecInfo mediaCodecInfo, MediaCodecInfo.VideoCapabilities videoCapabilities, CastVideoOption castVideoOption) {
        if (!mediaCodecInfo.isEncoder()) {
            return false;
        }
        int width = castVideoOption.width;
        int height = castVideoOption.height;
        if (width >= height || videoCapabilities.isSizeSupported(width, height)) {
            return false;
        }
        return (Intrinsics.areEqual(mediaCodecInfo.getName(), "OMX.hisi.video.encoder.avc") || Intrinsics.areEqual(mediaCodecInfo.getName(), "OMX.hisi.video.encoder.hevc")) && width % videoCapabilities.getWidthAlignment() == 0 && height % videoCapabilities.getHeightAlignment() == 0 && supportsSizeAndRate(videoCapabilities, CastVideoOption.withSize(castVideoOption, height, width), true);
    }

    /**
     * Accepts at once if the declared capabilities allow the size and rate. Otherwise it accepts
     * only when z is true, the API level is 23 or higher, the size is supported, and the lower
     * bound of the measured achievable rates reaches fps. Example: fps 60 with a measured range of
     * 45 to 70 fails, since 45 is below 60.
     */
    public static boolean supportsSizeAndRate(MediaCodecInfo.VideoCapabilities videoCapabilities, CastVideoOption castVideoOption, boolean z) {
        boolean supported = videoCapabilities.areSizeAndRateSupported(castVideoOption.width, castVideoOption.height, castVideoOption.fps);
        if (supported) {
            return true;
        }
        if (!z) {
            return supported;
        }
        if (Build.VERSION.SDK_INT < 23) {
            return supported;
        }
        int width = castVideoOption.width;
        int height = castVideoOption.height;
        if (!videoCapabilities.isSizeSupported(width, height)) {
            return false;
        }
        Range<Double> range = videoCapabilities.getAchievableFrameRatesFor(width, height);
        // A codec without measurements for this size gives null and is rejected.
        if (range == null) {
            return false;
        }
        Comparable lower = range.getLower();
        Intrinsics.checkNotNullExpressionValue(lower, "measured.lower");
        return ((Number) lower).doubleValue() >= castVideoOption.fps;
    }


    // Names of the non-encoder codecs that handle the option's mime and profile; an empty list on failure.
    public final List findEncodersFor(CastVideoOption castVideoOption) {
        MediaCodecInfo mediaCodecInfo;
        Object result;
        Intrinsics.checkNotNullParameter(castVideoOption, "option");
        Object obj;
        try {
            // 0 selects the regular codec list, as the check message shows.
            MediaCodecInfo[] codecInfos = new MediaCodecList(0).getCodecInfos();
            Intrinsics.checkNotNullExpressionValue(codecInfos, "MediaCodecList(MediaCode\u2026EGULAR_CODECS).codecInfos");
            ArrayList arrayList = new ArrayList();
            int length = codecInfos.length;
            int i = 0;
            while (true) {
                boolean z = true;
                // After the last entry, the kept codecs are sorted hardware first and mapped to
                // their names.
                if (i >= length) {
                    Iterable<MediaCodecInfo> sorted = CollectionsKt.sortedWith(arrayList, new CodecSoftwareComparator<>(this));
                    ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(sorted, 10));
                    for (MediaCodecInfo mediaCodecInfo2 : sorted) {
                        arrayList2.add(mediaCodecInfo2.getName());
                    }
                    obj = arrayList2;
                    break;
                }
                mediaCodecInfo = codecInfos[i];
                // Encoders are dropped at once; any other codec is kept only if every later check
                // passes.
                if (mediaCodecInfo.isEncoder()) {
                    result = Boolean.FALSE;
                } else {
                    String[] supportedTypes = mediaCodecInfo.getSupportedTypes();
                    Intrinsics.checkNotNullExpressionValue(supportedTypes, "info.supportedTypes");
                    int length3 = supportedTypes.length;
                    int i2 = 0;
                    while (true) {
                        if (i2 >= length3) {
                            z = false;
                            break;
                        }
                        // Option codec 2 looks for "video/hevc" and any other value looks for
                        // "video/avc"; type names are compared ignoring case.
                        if (!StringsKt.equals(supportedTypes[i2], castVideoOption.codec == 2 ? "video/hevc" : "video/avc", true)) {
                            i2++;
                        } else {
                            break;
                        }
                    }
                    if (!z) {
                        result = Boolean.FALSE;
                    } else {
                        String str = castVideoOption.codec == 2 ? "video/hevc" : "video/avc";
                        try {
                            MediaCodecInfo.CodecCapabilities capabilitiesForType = mediaCodecInfo.getCapabilitiesForType(str);
                            // Codecs that require secure or tunneled playback are skipped.
                            if (capabilitiesForType.isFeatureRequired("secure-playback") || capabilitiesForType.isFeatureRequired("tunneled-playback")) {
                                result = Boolean.FALSE;
                            } else {
                                MediaCodecInfo.CodecProfileLevel[] codecProfileLevelArr = capabilitiesForType.profileLevels;
                                Intrinsics.checkNotNullExpressionValue(codecProfileLevelArr, "capabilities.profileLevels");
                                int length4 = codecProfileLevelArr.length;
                                int i3 = 0;
                                while (true) {
                                    if (i3 >= length4) {
                                        z = false;
                                        break;
                                    }
                                    // At least one profile level entry must have profile value 1,
                                    // or the codec is skipped.
                                    if (codecProfileLevelArr[i3].profile != 1) {
                                        i3++;
                                    } else {
                                        break;
                                    }
                                }
                                if (!z) {
                                    result = Boolean.FALSE;
                                } else {
                                    MediaCodecInfo.VideoCapabilities videoCapabilities = capabilitiesForType.getVideoCapabilities();
                                    Intrinsics.checkNotNullExpressionValue(videoCapabilities, "capabilities.videoCapabilities");
                                    // The strict check runs first, and only if it fails does the
                                    // rotated-portrait special case get a chance.
                                    if (supportsSizeAndRate(videoCapabilities, castVideoOption, false)) {
                                        result = Boolean.TRUE;
                                    } else {
                                        MediaCodecInfo.VideoCapabilities videoCapabilities2 = capabilitiesForType.getVideoCapabilities();
                                        Intrinsics.checkNotNullExpressionValue(videoCapabilities2, "capabilities.videoCapabilities");
                                        result = Boolean.valueOf(isHisiEncoderSupported(mediaCodecInfo, videoCapabilities2, castVideoOption));
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            // An exception while querying this one codec drops only that codec;
                            // the scan continues with the next entry.
                            result = new Result.Failure(th);
                        }
                    }
                }
                if (result instanceof Result.Failure) {
                    result = Boolean.FALSE;
                }
                if (((Boolean) result).booleanValue()) {
                    arrayList.add(mediaCodecInfo);
                }
                i++;
            }
        } catch (Throwable th2) {
            // A failure of the enumeration itself returns that failure rather than a partial list.
            obj = new Result.Failure(th2);
        }
        // A failed enumeration therefore yields an empty list, never null.
        return (List) (obj instanceof Result.Failure ? CollectionsKt.emptyList() : obj);
    }
}
