package app.discovery;

import android.widget.TextView;

import com.selvivia.dst.R;

import e4.a_2;
import f4.i_2;
import x3.d_2;

public final class LocalIpAction extends i_2 implements a_2 {
    public final HubActivityBase controller;
    public final String value;

    @Override
    public Object b() {
        HubActivityBase controller = this.controller;
        TextView textView = controller.localIpView;
        if (textView != null) {
            String ip = this.value;
            // An empty address shows as a dash rather than a blank. Nothing is drawn while the
            // view is null.
            if (ip.length() == 0) {
                ip = "—";
            }
            textView.setText(controller.getString(R.string.local_ip, ip));
        }
        return d_2.a;
    }

    public LocalIpAction(HubActivityBase controller, String value) {
        super();
        this.controller = controller;
        this.value = value;
    }
}
