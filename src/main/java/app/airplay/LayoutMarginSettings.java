package app.airplay;

import android.content.res.Resources;
import android.widget.LinearLayout;

import com.selvivia.dst.R;

import java.util.WeakHashMap;

import ui.DialogFactory;

/**
 * Gives the cast settings block a bottom margin of dp20, converted to pixels for this activity's
 * screen density.
 */
public final class LayoutMarginSettings extends f4.Lambda implements e4.Function1 {
    public final CastActivity activity;

    public LayoutMarginSettings(CastActivity castActivity) {
        this.activity = castActivity;
    }

    @Override // e4.Function1
    public final Object invoke(Object obj) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) obj;
        f4.Intrinsics.checkNotNullParameter(layoutParams, "$this$settings");
        WeakHashMap weakHashMap = DialogFactory.styles;
        Resources resources = this.activity.getResources();
        f4.Intrinsics.checkNotNullExpressionValue(resources, "resources");
        layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.dp20);
        return x3.Unit.INSTANCE;
    }
}
