/*
 * Callback that takes a LinearLayout.LayoutParams and sets its bottom margin to the dp20
 * dimension, converted to whole pixels through the settings activity's resources. SettingsActivity
 * passes it to CastFeature.addCastSettings when it builds the cast settings page.
 */
package com.selvivia.dst;

import android.content.res.Resources;
import android.widget.LinearLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Sets the bottom margin of settings layout params to the dp20 dimension. */
public final class BottomMarginSetter extends Lambda implements Function1 {
    public final SettingsActivity settings;

    public BottomMarginSetter(SettingsActivity settings) {
        super(1);
        this.settings = settings;
    }

    @Override public final Object invoke(Object value) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) value;
        Resources resources = settings.getResources();
        params.bottomMargin = resources.getDimensionPixelSize(R.dimen.dp20);
        return Unit.INSTANCE;
    }
}
