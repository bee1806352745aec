/*
 * Runs a stored no-argument action whenever the view it is attached to is clicked.
 */
package app.discovery;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener implements View.OnClickListener {
    public final Function0 action;
    public final int mode;

    public ActionClickListener(int mode, Function0 action) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        // Both branches invoke the same action; mode only changes the label given to the null
        // check, so every mode value behaves alike.
        if (this.mode != 0) {
            Intrinsics.checkNotNullParameter(this.action, "$clicked");
            this.action.invoke();
        } else {
            Intrinsics.checkNotNullParameter(this.action, "$action");
            this.action.invoke();
        }
    }

}
