/*
 * Checks the text overlay CastStatsView builds from a snapshot supplier: hidden until the
 * showCastStatistics preference is true, then size, frame rate to one decimal and codec. video/avc
 * is shown as H.264, other MIME types lose their video/ prefix, and a zero-size snapshot keeps the
 * view hidden.
 */
package app.tls;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;

import mirror.decode.FpsCounter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CastStatsViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private CastStatsView overlay(FpsCounter.Snapshot snapshot) {
        // The supplier returns the same fixed snapshot on every call.
        return new CastStatsView(context, () -> snapshot);
    }

    @Test
    public void overlayShowsSizeRateAndCodecWhenEnabled() {
        CastStatsView view = overlay(new FpsCounter.Snapshot(1920, 1080, 59.94, "video/avc"));
        view.updateText();
        // With the preference unset, updateText leaves the view hidden even with a full snapshot.
        assertEquals(View.GONE, view.getVisibility());

        NetworkInfo.getPreferences(context).edit().putBoolean("showCastStatistics", true).commit();
        view.updateText();
        assertEquals(View.VISIBLE, view.getVisibility());
        // 59.94 is printed to one decimal as 59.9.
        assertEquals("1920 × 1080, 59.9 fps, H.264", view.getText().toString());
    }

    @Test
    public void otherCodecsShowTheirMimeWithoutPrefixAndNoSizeHides() {
        NetworkInfo.prefs(context).edit().putBoolean("showCastStatistics", true).commit();
        CastStatsView view = overlay(new FpsCounter.Snapshot(1280, 720, 30, "video/x-vnd.on2.vp9"));
        view.updateText();
        assertEquals("1280 × 720, 30.0 fps, x-vnd.on2.vp9", view.getText().toString());

        CastStatsView empty = overlay(new FpsCounter.Snapshot(0, 0, 0, ""));
        empty.updateText();
        assertEquals(View.GONE, empty.getVisibility());
    }
}
