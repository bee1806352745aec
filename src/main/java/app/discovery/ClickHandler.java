/*
 * Click listener whose mode picks its behaviour: mode 0 opens a web page, and any other mode asks
 * the hosting HubActivityBase to connect to a LanPeer. The payload must match the mode, a String
 * path for 0 and a LanPeer otherwise, or the casts throw ClassCastException.
 */
package app.discovery;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.selvivia.dst.R;

public final class ClickHandler implements View.OnClickListener {
    public final Context context;
    public final int mode;
    public final Object payload;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                Context context = this.context;
                String path = (String) this.payload;
                try {
                    // The path is appended as is, with no separator added, so a path of /help
                    // lands directly after the base address.
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://vendor.example".concat(path))));
                    return;
                } catch (ActivityNotFoundException e) {
                    // If no app handles the view intent, a short toast reports the failure instead
                    // of crashing.
                    Toast.makeText(context, R.string.webpage_open_failed, 0).show();
                    return;
                }
            default:
                HubActivityBase activity = (HubActivityBase) this.context;
                LanPeer peer = (LanPeer) this.payload;
                int i = HubActivityBase.DEFAULT_TAB;
                activity.connectPeer(peer);
                return;
        }
    }

    public ClickHandler(Context context, Object obj, int i) {
        this.mode = i;
        this.context = context;
        this.payload = obj;
    }
}
