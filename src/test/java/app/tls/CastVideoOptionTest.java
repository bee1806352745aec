/*
 * Checks how CastVideoOption validates one option and how selectBest ranks a list. Each constant
 * is built from a resolution class, width, height, frame rate, a codec number and a bitrate, and
 * offered() lists them out of rank order so the result cannot come from list position. selectBest
 * takes limits on resolution and frame rate, whether HEVC may be used, and a filter; it returns
 * the best option by resolution, then frame rate, then codec, or null when none passes.
 */
package app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import org.junit.Test;

public class CastVideoOptionTest {
    private static final CastVideoOption HD_30_AVC = new CastVideoOption(720, 1280, 720, 30, 1, 4000000);
    private static final CastVideoOption FHD_30_AVC = new CastVideoOption(1080, 1920, 1080, 30, 1, 8000000);
    private static final CastVideoOption FHD_60_AVC = new CastVideoOption(1080, 1920, 1080, 60, 1, 12000000);
    private static final CastVideoOption FHD_60_HEVC = new CastVideoOption(1080, 1920, 1080, 60, 2, 8000000);
    /**
     * A filter that accepts every option, so only the limits decide.
     */
    private static final Function1<CastVideoOption, Boolean> ANY = option -> true;

    private static ArrayList<CastVideoOption> offered() {
        return new ArrayList<>(Arrays.asList(HD_30_AVC, FHD_60_HEVC, FHD_30_AVC, FHD_60_AVC));
    }

    @Test
    public void selectBestPrefersResolutionThenFpsThenCodec() {
        assertEquals(FHD_60_HEVC, CastVideoOption.selectBest(offered(), 1080, 60, true, ANY));
        // Without HEVC the best H.264 option wins.
        assertEquals(FHD_60_AVC, CastVideoOption.selectBest(offered(), 1080, 60, false, ANY));
        // The limits cap resolution and frame rate.
        assertEquals(FHD_30_AVC, CastVideoOption.selectBest(offered(), 1080, 30, true, ANY));
        // A 720 cap leaves only HD_30_AVC even though 60 fps is allowed.
        assertEquals(HD_30_AVC, CastVideoOption.selectBest(offered(), 720, 60, true, ANY));
    }

    @Test
    public void selectBestKeepsOnlyWhatTheFilterAccepts() {
        Function1<CastVideoOption, Boolean> noFullHd = option -> option.resolution < 1080;
        assertEquals(HD_30_AVC, CastVideoOption.selectBest(offered(), 1080, 60, true, noFullHd));
        // A filter that rejects everything yields null, not an exception.
        assertNull(CastVideoOption.selectBest(offered(), 1080, 60, true, option -> false));
    }

    @Test
    public void optionsOutsideTheirRangesAreRefused() {
        // Longer side over 1280 for 720p, frame rate, codec and bitrate out of their sets.
        assertThrows(IllegalArgumentException.class, () -> new CastVideoOption(720, 1920, 1080, 30, 1, 4000000));
        assertThrows(IllegalArgumentException.class, () -> new CastVideoOption(1080, 1920, 1080, 25, 1, 4000000));
        assertThrows(IllegalArgumentException.class, () -> new CastVideoOption(1080, 1920, 1080, 30, 3, 4000000));
        assertThrows(IllegalArgumentException.class, () -> new CastVideoOption(1080, 1920, 1080, 30, 1, 50000));
        // Portrait is the same option turned.
        assertEquals(new CastVideoOption(1080, 1080, 1920, 60, 1, 12000000), FHD_60_AVC.withSize(1080, 1920));
    }
}
