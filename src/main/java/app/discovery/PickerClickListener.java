/*
 * Handles two kinds of click on an activity. A nonzero mode opens the system folder picker; mode 0
 * forwards the clicked view to HubActivityBase.onAnchor.
 */
package app.discovery;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.selvivia.dst.R;

import kotlin.jvm.internal.Intrinsics;

public final class PickerClickListener implements View.OnClickListener {
    public final int mode;
    public final Activity activity;

    public PickerClickListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (this.mode != 0) {
            ReceiveStorage.INSTANCE.getClass();
            try {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                intent.addFlags(67);
                // 704 is the request code of the folder picker result.
                this.activity.startActivityForResult(intent, 704);
                return;
            } catch (Exception unused) {
                // Any exception while launching, such as no app handling the picker intent, shows
                // a toast instead.
                Toast.makeText(this.activity, R.string.picker_unavailable, 0).show();
                return;
            }
        }
        // Mode 0 requires the activity to be a HubActivityBase; otherwise the cast throws.
        Intrinsics.checkNotNullParameter((HubActivityBase) this.activity, "this$0");
        Intrinsics.checkNotNullExpressionValue(view, "it");
        ((HubActivityBase) this.activity).onAnchor(view);
    }

}
