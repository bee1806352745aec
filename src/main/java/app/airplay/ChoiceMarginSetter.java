package app.airplay;

import android.content.Context;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

import app.settings.BaseActivity;
import core.UnitValue;
import functions.Function1;
import runtime.Intrinsics;
import runtime.Lambda;
import views.DialogFactory;

/**
 * Applied to the player choice row's layout params. Sets a 20dp bottom margin, converted to pixels
 * for the current display.
 */
public final class ChoiceMarginSetter extends Lambda implements Function1 {
    public final Context context;

    @Override
    public final Object invoke(Object o) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) o;
        Intrinsics.checkNotNullParameter(params, "$this$choice");
        WeakHashMap<TextView, DialogFactory.DialogStyle> styles = DialogFactory.styles;
        Resources resources = context.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "context.resources");
        params.bottomMargin = resources.getDimensionPixelSize(com.selvivia.dst.R.dimen.dp20);
        return UnitValue.INSTANCE;
    }

    public ChoiceMarginSetter(BaseActivity activity) {
        context = activity;
    }
}
