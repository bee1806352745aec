/*
 * Callback that CastActivity hands to CastFeature.addCastSettings for the LinearLayout parameters
 * of the cast settings block. It sets only bottomMargin, to the dp20 dimension in pixels read
 * through the activity's resources, and leaves the other parameters unchanged.
 */
package app.airplay;

import android.content.res.Resources;
import android.widget.LinearLayout;

import com.selvivia.dst.R;

import java.util.WeakHashMap;

import app.util.DialogFactory;

public final class LayoutMarginSettings extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final CastActivity activity;

    public LayoutMarginSettings(CastActivity castActivity) {
        super(1);
        this.activity = castActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(layoutParams, "$this$settings");
        WeakHashMap weakHashMap = DialogFactory.styles;
        Resources resources = this.activity.getResources();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resources, "resources");
        layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.dp20);
        return kotlin.Unit.INSTANCE;
    }
}
