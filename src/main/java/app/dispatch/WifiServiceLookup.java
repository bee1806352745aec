/*
 * Fetches the WifiManager system service from the application context when constructed.
 */
package app.dispatch;

import android.content.Context;
import android.net.wifi.WifiManager;

public final class WifiServiceLookup {
    public WifiServiceLookup(Context context) {
        WifiManager systemService = (WifiManager) context.getApplicationContext().getSystemService("wifi");
    }
}
