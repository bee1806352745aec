/*
 * Installs the rename validation once the rename dialog is shown. It replaces the positive
 * button's click handler with a `DeviceNameClickListener` built from the same dialog, input,
 * preferences, label, prefix, id and shared Ref holders. The replacement has to happen at show
 * time, and it stops the button from closing the dialog on its own.
 */
package app.discovery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Holds the same nine values as DeviceNameClickListener and passes them on unchanged. The two
 * classes must be kept in step when a field is added.
 */
public final class DeviceNameDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final SharedPreferences prefs;
    public final TextView identityLabel;
    public final String deviceId;
    public final String namePrefix;
    public final HubActivityBase owner;
    public final Ref.ObjectRef nameSuffix;
    public final Ref.ObjectRef deviceName;

    public DeviceNameDialogListener(AlertDialog dialog, SharedPreferences prefs, EditText input, TextView identityLabel, HubActivityBase owner, String namePrefix, String deviceId, Ref.ObjectRef nameSuffix, Ref.ObjectRef deviceName) {
        this.dialog = dialog;
        this.input = input;
        this.namePrefix = namePrefix;
        this.owner = owner;
        this.nameSuffix = nameSuffix;
        this.deviceName = deviceName;
        this.prefs = prefs;
        this.identityLabel = identityLabel;
        this.deviceId = deviceId;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        SharedPreferences prefs = this.prefs;
        EditText input = this.input;
        Intrinsics.checkNotNullParameter(input, "$input");
        String namePrefix = this.namePrefix;
        Intrinsics.checkNotNullParameter(namePrefix, "$namePrefix");
        HubActivityBase owner = this.owner;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        Ref.ObjectRef nameSuffix = this.nameSuffix;
        Intrinsics.checkNotNullParameter(nameSuffix, "$nameSuffix");
        Ref.ObjectRef deviceName = this.deviceName;
        Intrinsics.checkNotNullParameter(deviceName, "$deviceName");
        TextView identityLabel = this.identityLabel;
        Intrinsics.checkNotNullParameter(identityLabel, "$identityLabel");
        String deviceId = this.deviceId;
        Intrinsics.checkNotNullParameter(deviceId, "$deviceId");
        AlertDialog dialog = this.dialog;
        // AlertDialog buttons exist only after the dialog is shown, so getButton would return null
        // earlier. Setting the listener directly replaces the default handler that dismisses on
        // every press, which lets invalid input keep the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DeviceNameClickListener(dialog, prefs, input, identityLabel, owner, namePrefix, deviceId, nameSuffix, deviceName));
    }
}
