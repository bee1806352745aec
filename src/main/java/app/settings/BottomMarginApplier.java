/*
 * A one-argument Kotlin function that sets the given LinearLayout.LayoutParams' bottom margin to
 * the dp20 dimension, in pixels, read from the activity's resources, and returns Unit.
 */
package app.settings;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvivia.dst.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import app.util.DialogFactory;

import java.util.WeakHashMap;

public final class BottomMarginApplier extends Lambda implements Function1 {
  public final Activity activity;

  public BottomMarginApplier (final BaseActivity activity) {
    // 1 is the arity passed to Kotlin's Lambda base class.
    super(1);
    this.activity = activity;
  }

  @Override public final Object invoke (final Object p1) {
    // The argument must be LinearLayout.LayoutParams; any other type throws ClassCastException.
    final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) p1;
    // Reading the field initializes DialogFactory
    final WeakHashMap<TextView, DialogFactory.TextViewState> textViewStates = DialogFactory.textViewStates;
    final Resources resources = this.activity.getResources();
    layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.dp20);
    return Unit.INSTANCE;
  }
}
