/*
 * Layout callback for ChoiceRows.choice that sets the bottom margin of a choice row to the dp20
 * dimension from the given activity's resources. It changes the LayoutParams in place and returns
 * Unit.
 */
package app.airplay;

import android.content.Context;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

import app.settings.BaseActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import app.util.DialogFactory;

public final class ChoiceMarginSetter extends Lambda implements Function1 {
    public final Context context;

    @Override
    public final Object invoke(Object o) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) o;
        Intrinsics.checkNotNullParameter(params, "$this$choice");
        WeakHashMap<TextView, DialogFactory.DialogStyle> styles = DialogFactory.styles;
        Resources resources = context.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "context.resources");
        // getDimensionPixelSize converts the dimension to whole pixels, so the margin scales with
        // screen density.
        params.bottomMargin = resources.getDimensionPixelSize(com.selvivia.dst.R.dimen.dp20);
        return Unit.INSTANCE;
    }

    public ChoiceMarginSetter(BaseActivity activity) {
        super(1);
        context = activity;
    }
}
