/*
 * Applies an integer value on click. A nonzero mode writes the string resource value into an
 * EditText and moves the cursor to the end; mode 0 selects tab value on a HubActivityBase.
 */
package app.discovery;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import kotlin.jvm.internal.Intrinsics;

public final class ValueClickListener implements View.OnClickListener {
    public final int mode;
    public final KeyEvent.Callback target;
    public final int value;

    public ValueClickListener(KeyEvent.Callback target, int value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public void onClick(View v) {
        if (this.mode != 0) {
            EditText input = (EditText) target;
            ((EditText) target).setText(value);
            // The cursor is placed after the new text, so typing continues from the end.
            input.setSelection(((EditText) target).getText().length());
            return;
        }
        // In mode 0 the target must be a HubActivityBase, or the cast throws.
        Intrinsics.checkNotNullParameter((HubActivityBase) this.target, "this$0");
        ((HubActivityBase) this.target).selectTab(value);
    }

}
