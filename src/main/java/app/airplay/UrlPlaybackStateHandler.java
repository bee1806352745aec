/*
 * Handles playback state reports for one URL, but only while that URL is still
 * AirPlayPlayback.currentLocation, so reports arriving after another URL has started are ignored.
 * For a current report it logs state changes, pushes a seven-value snapshot to the native bridge,
 * performs a pending seek once the duration is known, and shows a toast on error. lastState and
 * pendingSeek are Ref holders shared with whoever created the handler, so the last logged state
 * and a cleared seek carry over between calls.
 */
package app.airplay;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import com.selvivia.dst.AirPlayNative;
import com.selvivia.dst.R;

import org.json.JSONObject;

import app.settings.LanguageSettings;

public final class UrlPlaybackStateHandler extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final String location;
    public final kotlin.jvm.internal.Ref.ObjectRef<String> lastState;
    public final kotlin.jvm.internal.Ref.DoubleRef pendingSeek;

    public UrlPlaybackStateHandler(String str, kotlin.jvm.internal.Ref.ObjectRef<String> objectRef, kotlin.jvm.internal.Ref.DoubleRef doubleRef) {
        super(1);
        this.location = str;
        this.lastState = objectRef;
        this.pendingSeek = doubleRef;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        try {
            JSONObject jSONObject = (JSONObject) obj;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jSONObject, "state");
            if (kotlin.jvm.internal.Intrinsics.areEqual(app.airplay.AirPlayPlayback.currentLocation, this.location)) {
                String string = jSONObject.getString("state");
                long jOptLong = jSONObject.optLong("durationMs");
                // Only a change of state is logged. Repeated reports with the same state add no
                // log line.
                if (!kotlin.jvm.internal.Intrinsics.areEqual((String) this.lastState.element, string)) {
                    kotlin.jvm.internal.Ref.ObjectRef<String> objectRef = this.lastState;
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "status");
                    objectRef.element = string;
                    Log.i("RpAirPlay", "URL state: state=" + string + " position=" + jSONObject.optLong("positionMs") + " duration=" + jOptLong + " buffered=" + jSONObject.optLong("bufferedMs"));
                }
                // Playing and paused both count as ready. This flag gates the seek and fills the
                // fourth value sent to the bridge.
                boolean z = kotlin.jvm.internal.Intrinsics.areEqual(string, "playing") || kotlin.jvm.internal.Intrinsics.areEqual(string, "paused");
                AirPlayNative airPlayNative = app.airplay.AirPlayPlayback.nativeBridge;
                if (airPlayNative != null) {
                    // Times go out in seconds, so durationMs 90500 becomes 90.5. The sixth value
                    // is the duration when the report is seekable and 0 otherwise. The seventh is
                    // a state code: loading 0, playing 1, paused 2, ended 4, error 5, and 3 for
                    // anything else. Nothing is sent while the bridge is null.
                    airPlayNative.setPlayback(new double[]{jOptLong / 1000.0d, jSONObject.optLong("positionMs") / 1000.0d, kotlin.jvm.internal.Intrinsics.areEqual(string, "playing") ? 1.0d : 0.0d, z ? 1.0d : 0.0d, jSONObject.optLong("bufferedMs") / 1000.0d, jSONObject.optBoolean("seekable") ? jOptLong / 1000.0d : 0.0d, string == null ? 3.0d : string.equals("playing") ? 1.0d : string.equals("paused") ? 2.0d : string.equals("ended") ? 4.0d : string.equals("error") ? 5.0d : string.equals("loading") ? 0.0d : 3.0d});
                }
                kotlin.jvm.internal.Ref.DoubleRef doubleRef = this.pendingSeek;
                double d = doubleRef.element;
                // The pending value is multiplied by the duration, so 0.25 with a 120000 ms
                // duration seeks to 30000 ms. The seek waits for a positive duration and a ready
                // state, and is cleared before dispatch, so it runs once even when no session is
                // pending.
                if (d > 0.0d && jOptLong > 0 && z) {
                    long j = (long) (d * jOptLong);
                    doubleRef.element = 0.0d;
                    PlaybackSession playbackSession = app.airplay.AirPlayPlayback.pendingCast;
                    if (playbackSession != null) {
                        JSONObject jSONObjectPut = new JSONObject().put("positionMs", j);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(jSONObjectPut, "JSONObject().put(\"positionMs\", position)");
                        playbackSession.dispatch("SEEK", jSONObjectPut);
                    }
                }
                // Every error report shows a long toast in the app's chosen language, not only the
                // first one. The call throws if the application has not been set.
                if (kotlin.jvm.internal.Intrinsics.areEqual(string, "error")) {
                    Application application = app.airplay.AirPlayPlayback.application;
                    if (application == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("app");
                        throw null;
                    }
                    Toast.makeText(LanguageSettings.createLocalizedContext(application), R.string.airplay_play_failed, 1).show();
                }
            }
            return kotlin.Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions from the JSON calls without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
