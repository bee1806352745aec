/*
 * A single shared callback that applies a playback-status JSON object to DlnaController's static
 * fields. It accepts an update only when the update's "playId" string equals
 * DlnaController.duration written as text. It then copies the state, position and total time,
 * clears the active flag for terminal states and calls reportStatus. Updates carrying any other id
 * are ignored and leave the controller unchanged.
 */
package app.airplay;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class DlnaPlaybackStateHandler extends Lambda<Unit> implements Function1<JSONObject, Unit> {
    public static final DlnaPlaybackStateHandler INSTANCE = new DlnaPlaybackStateHandler();

    DlnaPlaybackStateHandler() {
        super(1);
    }

    @Override
    public final Unit invoke(JSONObject json) {
        try {
            JSONObject it = json;
            Intrinsics.checkNotNullParameter(it, "playback");
            // Example: if duration holds 42, the update must carry playId "42". A missing playId
            // gives optString's empty string, which fails the match.
            if (Intrinsics.areEqual(it.optString("playId"), String.valueOf(DlnaController.duration))) {
                // getString and getLong throw when a key is absent. The exception leaves through
                // sneakyThrow, and any fields assigned before the missing key keep their new
                // values.
                String string = it.getString("state");
                Intrinsics.checkNotNullExpressionValue(string, "playback.getString(\"state\")");
                DlnaController.state = string;
                DlnaController.position = it.getLong("positionMs");
                DlnaController.totalTime = it.getLong("durationMs");
                String[] strArr = {"stopped", "ended", "error"};
                // "stopped", "ended" and "error" clear active; any other state, such as "playing",
                // leaves active as it was.
                if (CollectionsKt.listOf(strArr).contains(DlnaController.state)) {
                    DlnaController.active = false;
                }
                ExecutorService dlnaPool = DlnaController.executor;
                DlnaController.reportStatus();
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, including a checked JSONException,
            // without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    // Lets checked JSON exceptions pass through without being declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
