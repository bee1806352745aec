package app.system;

import android.view.Window;

/** System bar look shared by the app's screens. */
public final class SystemBars {
    private SystemBars() {
    }

    /** From API 29: the light bars keep the colours set by the screen, without the system's contrast scrim. */
    public static void update(Window window) {
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}
