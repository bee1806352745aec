/*
 * Menu click handler for PortraitMainActivity whose type picks the action: 0 opens the receive
 * directory, and any other value runs the splash-opening sequence. That sequence marks the
 * activity as connecting, calls markCancelled on the advertiser and clears the pairing request. It
 * then closes the peer session and hands a DispatchTask to the activity's worker.
 */
package app.airplay;

import android.view.MenuItem;

import app.discovery.PairingPrompt;
import app.discovery.PeerConnection;
import app.discovery.ReceiveStorage;
import app.discovery.TransferManager;
import app.dispatch.DispatchTask;
import com.selvivia.dst.PortraitMainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MenuClickListener implements MenuItem.OnMenuItemClickListener {
    public final int type;
    public final PortraitMainActivity activity;

    public MenuClickListener(final PortraitMainActivity activity, final int type) {
        this.type = type;
        this.activity = activity;
    }

    private boolean openReceiveDirectory(final PortraitMainActivity activity, final MenuItem menuItem) {
        final int flag = PortraitMainActivity.NO_FLAG;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(menuItem, "it");
        ReceiveStorage.Companion.getClass();
        ReceiveStorage.openDirectory(activity);
        // Both actions return true, so the click is reported as consumed.
        return true;
    }

    private boolean openSplash(final PortraitMainActivity activity, final MenuItem menuItem) {
        final int flag = PortraitMainActivity.NO_FLAG;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(menuItem, "it");
        // menuOpen guards against repeated clicks: once it is set, later clicks return true and do
        // nothing, and nothing here resets it.
        if (activity.menuOpen) {
            return true;
        }
        activity.menuOpen = true;
        final com.selvivia.dst.OpenSplashAction openSplashAction = new com.selvivia.dst.OpenSplashAction(activity);
        activity.connecting = true;
        final TransferManager transferManager = activity.advertiser;
        if (transferManager != null) {
            transferManager.markCancelled(null);
        }
        final PairingPrompt pairingPrompt = activity.pairingPrompt;
        if (pairingPrompt == null) {
            Intrinsics.throwUninitializedPropertyAccessException("pairingPrompt");
            throw null;
        }
        pairingPrompt.clearRequest();
        final PeerConnection connection = activity.session;
        if (connection != null) {
            // The connection is closed before it is passed to DispatchTask, so the task receives
            // either the closed session or null.
            connection.close();
        }
        activity.worker.execute(new DispatchTask(connection, activity, openSplashAction, 10));
        return true;
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem menuItem) {
        switch (type) {
            default: {
                return openSplash(activity, menuItem);
            }
            case 0: {
                return openReceiveDirectory(activity, menuItem);
            }
        }
    }
}
