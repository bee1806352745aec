/*
 * Checks the three mirror setters from a bare activity: each call takes a choice index and writes
 * a preference only when the chosen value differs from the default, and the NetworkInfo getters
 * read back what was written.
 */
package app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.SharedPreferences;

import app.settings.BaseActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MirrorSettersTest {
    public static class Host extends BaseActivity {
    }

    @Test
    public void choicesWriteOnlyChangedValues() {
        Host activity = Robolectric.buildActivity(Host.class).create().get();
        SharedPreferences prefs = NetworkInfo.prefs(activity);
        // The defaults (1080, 30, HEVC first) are chosen again: nothing is written.
        new MirrorHeightSetter(activity, prefs).invoke(1);
        new MirrorFpsSetter(activity, prefs).invoke(0);
        new MirrorCodecSetter(activity, prefs).invoke(1);
        assertFalse(prefs.contains("mirrorHeight") || prefs.contains("mirrorFps") || prefs.contains("mirrorCodec"));

        // These are the non-default choices: height index 0 gives 720, fps index 1 gives 60 and
        // codec index 0 gives h264, each asserted below through a getter.
        new MirrorHeightSetter(activity, prefs).invoke(0);
        new MirrorFpsSetter(activity, prefs).invoke(1);
        new MirrorCodecSetter(activity, prefs).invoke(0);
        // Every name the callers use reads the same values.
        assertEquals(720, NetworkInfo.screenHeight(activity));
        assertEquals(60, NetworkInfo.getFrameRate(activity));
        assertEquals("h264", NetworkInfo.mirrorCodec(activity));
    }
}
