/*
 * Shows a small overlay with the live cast video size, frame rate and codec, read from a snapshot
 * supplier given at construction. While the view is attached to a window, it refreshes once a
 * second on the main thread and also redraws as soon as the statistics preference flips. Detaching
 * stops both. Each refresh hides the view unless the preference is on and the snapshot has a
 * positive size.
 */
package app.tls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selvivia.dst.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import app.util.DialogFactory;
import mirror.decode.FpsCounter;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

public final class CastStatsView extends TextView {
    /**
     * Called on every refresh; it may return null, which hides the overlay.
     */
    public final Function0<FpsCounter.Snapshot> statsSource;

    public final Handler handler;

    public final SharedPreferences prefs;

    /**
     * Kept in a field so the listener stays strongly reachable, because SharedPreferences holds
     * its registered listeners only weakly.
     */
    public final CastStatsPrefsListener prefsListener;

    /**
     * Updates the text and then posts itself again after 1000 ms, so a single run keeps the loop
     * going until the handler's callbacks are removed.
     */
    public final Runnable refreshTask;

    public final void updateText() {
        FpsCounter.Snapshot snapshot = this.statsSource.invoke();
        List<Integer> list = NetworkInfo.mirrorHeights;
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        SharedPreferences prefs = NetworkInfo.prefs(context);
        // 8 is View.GONE. The view hides when the toggle is off, when there is no snapshot yet, or
        // when either dimension is zero or negative.
        if (!prefs.getBoolean("showCastStatistics", false) || snapshot == null || snapshot.width <= 0 || snapshot.height <= 0) {
            setVisibility(8);
            return;
        }
        String str = snapshot.mime;
        // avc and hevc get localized names. Any other mime only loses its "video/" prefix, so
        // "video/av01" shows as "av01".
        String string = Intrinsics.areEqual(str, "video/avc") ? getContext().getString(R.string.cast_codec_h264) : Intrinsics.areEqual(str, "video/hevc") ? getContext().getString(R.string.cast_codec_hevc) : StringsKt.removePrefix(str, "video/");
        Intrinsics.checkNotNullExpressionValue(string, "when (value.mime) {\n    \u2026refix(\"video/\")\n        }");
        Context context2 = getContext();
        int i = R.string.cast_statistics_value;
        String string2 = String.valueOf(snapshot.width);
        String string3 = String.valueOf(snapshot.height);
        // One decimal in the device locale, so 59.94 becomes "59.9", or "59,9" where a comma is
        // the decimal mark.
        String format = String.format(Locale.getDefault(), "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(snapshot.fps)}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
        setText(context2.getString(i, string2, string3, format, string));
        setVisibility(0);
    }


    public final void addTo(FrameLayout frameLayout) {
        WeakHashMap<TextView, DialogFactory.DialogStyle> weakHashMap = DialogFactory.tags;
        Resources resources = getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        // Margins of 12 dp on the top and end sides keep the wrap-content overlay off the
        // container edges.
        int dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.dp12);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2, 8388661);
        layoutParams.topMargin = dimensionPixelSize;
        layoutParams.setMarginEnd(dimensionPixelSize);
        frameLayout.addView(this, layoutParams);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Running the task right after registering shows current values at once instead of after
        // the first one-second delay.
        prefs.registerOnSharedPreferenceChangeListener(this.prefsListener);
        this.refreshTask.run();
    }

    @Override
    public final void onDetachedFromWindow() {
        prefs.unregisterOnSharedPreferenceChangeListener(this.prefsListener);
        // A null token clears every pending callback on this handler, which ends the refresh loop
        // while the view is detached.
        this.handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    public CastStatsView(Context context, Function0<FpsCounter.Snapshot> statsSource) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        this.statsSource = statsSource;
        handler = new Handler(Looper.getMainLooper());
        prefs = NetworkInfo.prefs(context);
        prefsListener = new CastStatsPrefsListener(this);
        refreshTask = new Runnable() {
            @Override
            public final void run() {
                updateText();
                handler.postDelayed(this, 1000L);
            }
        };
        setTextColor(getResources().getColor(R.color.selvivia_white));
        setBackgroundColor(getResources().getColor(R.color.selvivia_controls_scrim));
        // Unit 0 means the size is in raw pixels, which matches the pixel value that getDimension
        // returns.
        setTextSize(0, getResources().getDimension(R.dimen.sp14));
        WeakHashMap<TextView, DialogFactory.DialogStyle> weakHashMap = DialogFactory.tags;
        Resources resources = getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        int dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.dp8);
        setPadding(dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize);
        setGravity(8388613);
        setFocusable(false);
        // Starts hidden; the first refresh after attach decides whether it shows.
        setVisibility(8);
    }
}
