package app.airplay;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import a.c_2;
import e4.l_2;
import f4.h_2;
import f4.i_2;
import x3.d_2;

/**
 * Handles one playback JSON update and copies its state, position and duration into
 * DlnaController.
 */
public final class PlaybackStateHandler3 extends i_2 implements l_2<JSONObject, d_2> {
    public static final PlaybackStateHandler3 INSTANCE = new PlaybackStateHandler3();

    @Override
    public final d_2 a(JSONObject json) {
        try {
            JSONObject it = json;
            h_2.e(it, "playback");
            // Updates apply only when playId equals DlnaController.duration as a string. Any other
            // playback is ignored, but the call still returns normally.
            if (h_2.a(it.optString("playId"), String.valueOf(DlnaController.duration))) {
                String string = it.getString("state");
                h_2.d(string, "playback.getString(\"state\")");
                DlnaController.state = string;
                // getLong throws if positionMs or durationMs is missing, and by then state has
                // already been overwritten.
                DlnaController.position = it.getLong("positionMs");
                DlnaController.totalTime = it.getLong("durationMs");
                String[] strArr = {"stopped", "ended", "error"};
                // A terminal state (stopped, ended or error) clears active before reportStatus, so
                // the report already sees the session as inactive.
                if (c_2.C0(strArr).contains(DlnaController.state)) {
                    DlnaController.active = false;
                }
                ExecutorService dlnaPool = DlnaController.executor;
                DlnaController.reportStatus();
            }
            return d_2.a;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Lets checked JSON exceptions pass through without being declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
