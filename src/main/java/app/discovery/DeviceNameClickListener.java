/*
 * Handles the positive button of the rename dialog. It trims the typed text and validates it. If
 * the text is valid, it queues a rename on the current session and closes the dialog. The prefixed
 * name is sent to the session. The `RenameDeviceAction` callback receives the raw text, the
 * prefixed name, the preferences, the label and the shared Ref holders so it can update local
 * state once the rename finishes.
 */
package app.discovery;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvivia.dst.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * `nameSuffix` and `deviceName` are Ref holders shared with the dialog's creator, so the rename
 * callback can update values the creator still reads.
 */
public final class DeviceNameClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final SharedPreferences prefs;
    public final TextView identityLabel;
    public final String deviceId;
    public final String namePrefix;
    public final HubActivityBase owner;
    public final Ref.ObjectRef nameSuffix;
    public final Ref.ObjectRef deviceName;

    public DeviceNameClickListener(AlertDialog dialog, SharedPreferences prefs, EditText input, TextView identityLabel, HubActivityBase owner, String namePrefix, String deviceId, Ref.ObjectRef nameSuffix, Ref.ObjectRef deviceName) {
        this.input = input;
        this.namePrefix = namePrefix;
        this.owner = owner;
        this.dialog = dialog;
        this.nameSuffix = nameSuffix;
        this.deviceName = deviceName;
        this.prefs = prefs;
        this.identityLabel = identityLabel;
        this.deviceId = deviceId;
    }

    @Override
    public final void onClick(View view) {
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
        // Only leading and trailing whitespace is removed; inner spaces stay part of the name.
        String newVal = StringsKt.trim((CharSequence) input.getText().toString()).toString();
        // The prefix is added before the size check, so its bytes count against the limit too.
        String newDeviceName = namePrefix + newVal;
        // Empty names and names with control or format characters are rejected
        boolean invalid = false;
        // A name of only spaces trims to empty and is rejected here.
        boolean empty = newVal.length() == 0;
        if (empty) {
            invalid = true;
        } else {
            for (int i = 0; i < newVal.length(); i++) {
                char charAt = newVal.charAt(i);
                // Character.FORMAT covers invisible characters such as zero-width joiners, which
                // would make names look alike. Checking char by char means each half of a
                // surrogate pair is tested separately.
                if (Character.isISOControl(charAt) || Character.getType(charAt) == Character.FORMAT) {
                    invalid = true;
                    break;
                }
            }
        }
        // The limit is 250 UTF-8 bytes, not 250 characters. For example, a 10-byte ASCII prefix
        // plus "Café" (é takes 2 bytes) counts as 15 bytes.
        if (invalid || newDeviceName.getBytes(Charsets.UTF_8).length > 250) {
            input.setError(owner.getString(R.string.invalid_device_name));
            // Returning early keeps the dialog open with the error shown, so the user can correct
            // the name.
            return;
        }
        PeerConnection session = owner.session;
        if (session != null) {
            // The rename runs on the session's executor. Preferences and the label change only in
            // the callback, after the session has handled it.
            session.execute(new RenameSessionTask(session, newDeviceName, new HubActivityBase.RenameDeviceAction(nameSuffix, newVal, deviceName, newDeviceName, prefs, identityLabel, owner, deviceId)));
        }
        // The dialog closes after a valid entry even when there is no session. In that case the
        // name is silently not changed.
        dialog.dismiss();
    }
}
