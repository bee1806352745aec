/*
 * Long-click handler for the save-directory button that resets where received files go. It removes
 * the stored "directory" preference and relabels the button with Download.
 */
package app.discovery;

import android.app.Activity;
import android.view.View;

import com.selvivia.dst.R;

import app.settings.BaseActivity;
import app.ui.ExpandingButton;

public final class ResetDirectoryListener implements View.OnLongClickListener {
    public final Activity $activity;
    public final ExpandingButton this$0;

    public ResetDirectoryListener(BaseActivity activity, ExpandingButton button) {
        this.$activity = activity;
        this.this$0 = button;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        Activity $activity = this.$activity;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter($activity, "$activity");
        ExpandingButton button = this.this$0;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(button, "$this_apply");
        ReceiveStorage.instance.getClass();
        // Forget the chosen directory and fall back to Download
        ReceiveStorage.getPreferences($activity).edit().remove("directory").commit();
        button.setText($activity.getString(R.string.save_directory) + " · Download");
        // Returning true consumes the long click, so the view does not also handle it as a normal
        // click.
        return true;
    }
}
