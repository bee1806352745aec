/*
 * Long-pressing a peer in the peer-list dialog closes that dialog and asks for confirmation before
 * removing the pairing. The pressed position is carried into a `RemovePairingClickListener`, which
 * performs the removal if the user confirms.
 */
package app.discovery;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.selvivia.dst.R;

import app.util.DialogFactory;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class PeerLongClickListener implements AdapterView.OnItemLongClickListener {
    public final AlertDialog dialog;
    public final HubActivityBase owner;
    public final List ids;

    public PeerLongClickListener(AlertDialog dialog, HubActivityBase owner, List ids) {
        this.dialog = dialog;
        this.owner = owner;
        this.ids = ids;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        HubActivityBase owner = this.owner;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        List ids = this.ids;
        Intrinsics.checkNotNullParameter(ids, "$ids");
        // The list dialog closes first, so the confirmation is the only dialog on screen.
        dialog.dismiss();
        DialogFactory.buildConfirmDialog(owner, R.string.remove_pairing_title, R.string.remove_pairing, android.R.string.cancel, new RemovePairingClickListener(owner, ids, position), 32).setMessage(R.string.remove_pairing_message).show();
        // Returning true consumes the long press, so a normal item click does not also fire and
        // start a connection.
        return true;
    }
}
