/*
 * Task that writes the local IP address into the hub's IP label, formatted with the local_ip
 * string resource. It is a no-op when the label view is absent.
 */
package app.discovery;

import android.widget.TextView;

import com.selvivia.dst.R;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class LocalIpAction implements Function0<Unit> {
    public final HubActivityBase controller;
    public final String value;

    @Override
    public Unit invoke() {
        HubActivityBase controller = this.controller;
        TextView textView = controller.localIpView;
        if (textView != null) {
            String ip = this.value;
            // The value must be non-null; an empty address is shown as a dash instead of a blank.
            if (ip.length() == 0) {
                ip = "—";
            }
            textView.setText(controller.getString(R.string.local_ip, ip));
        }
        return Unit.INSTANCE;
    }

    public LocalIpAction(HubActivityBase controller, String value) {
        super();
        this.controller = controller;
        this.value = value;
    }
}
