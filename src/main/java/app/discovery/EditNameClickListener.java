/*
 * Opens the rename dialog for this device. The fixed name prefix is shown as a label above an
 * editable suffix field, followed by a row of preset name chips that fill the field. A
 * DeviceNameDialogListener, set as the dialog's show listener, receives the dialog, the input, the
 * preferences, the label, the prefix, the device id and both shared name refs. Nothing happens
 * while the activity has no session.
 */
package app.discovery;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvivia.dst.R;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import app.util.DialogFactory;
import app.ui.ChipButton;
import androidx.core.content.ContextCompat;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class EditNameClickListener implements View.OnClickListener {
    public final String deviceId;
    /**
     * ObjectRef holders shared with the creator; the refs themselves, not their current values,
     * are handed to the dialog listener.
     */
    public final ObjectRef deviceName;
    public final TextView identityLabel;
    public final String namePrefix;
    public final ObjectRef nameSuffix;
    public final SharedPreferences prefs;
    public final HubActivityBase this$0;

    public EditNameClickListener(HubActivityBase ctx, String prefix, ObjectRef suffix, ObjectRef name,
                                 SharedPreferences prefs, TextView identityLabel, String deviceId) {
        this.this$0 = ctx;
        this.namePrefix = prefix;
        this.nameSuffix = suffix;
        this.deviceName = name;
        this.prefs = prefs;
        this.identityLabel = identityLabel;
        this.deviceId = deviceId;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences prefs = this.prefs;
        HubActivityBase this$0 = this.this$0;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        String str = this.namePrefix;
        Intrinsics.checkNotNullParameter(str, "$namePrefix");
        ObjectRef nameSuffix = this.nameSuffix;
        Intrinsics.checkNotNullParameter(nameSuffix, "$nameSuffix");
        ObjectRef name = this.deviceName;
        Intrinsics.checkNotNullParameter(name, "$deviceName");
        TextView identityLabel = this.identityLabel;
        Intrinsics.checkNotNullParameter(identityLabel, "$identityLabel");
        String deviceId = this.deviceId;
        Intrinsics.checkNotNullParameter(deviceId, "$deviceId");
        // Without a session the click is ignored and no dialog is built.
        if (this$0.session == null) {
            return;
        }

        LinearLayout container = new LinearLayout(this$0);
        container.setOrientation(1);
        // Horizontal padding of dp24 and top padding of dp8, converted through toPixels; there is
        // no bottom padding.
        container.setPadding(this$0.toPixels(R.dimen.dp24), this$0.toPixels(R.dimen.dp8), this$0.toPixels(R.dimen.dp24), 0);

        TextView prefixLabel = new TextView(this$0);
        // The prefix is a plain TextView, so only the suffix can be edited.
        prefixLabel.setText(str);
        prefixLabel.setTextSize(0, prefixLabel.getResources().getDimension(R.dimen.sp16));
        prefixLabel.setTextColor(ContextCompat.getColor(this$0, R.color.selvivia_accent));
        container.addView(prefixLabel);

        EditText nameInput = new EditText(this$0);
        nameInput.setSingleLine(true);
        // The filter caps the field at 40 characters, and this applies to typed, pasted and preset
        // text alike.
        nameInput.setFilters(new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(40)});
        nameInput.setTextSize(0, nameInput.getResources().getDimension(R.dimen.sp16));
        nameInput.setTextColor(ContextCompat.getColor(this$0, R.color.selvivia_text_primary));
        nameInput.setText((CharSequence) nameSuffix.element);
        // Prefilled with the current suffix and fully selected, so typing replaces it.
        nameInput.selectAll();
        container.addView(nameInput);

        LinearLayout presets = new LinearLayout(this$0);
        presets.setOrientation(0);

        SharedPreferences generalPrefs = this$0.getSharedPreferences("general", 0);
        // A missing scenario defaults to "home"; any value other than "office" gets the full list
        // of five presets.
        String scenario = generalPrefs.getString("usageScenario", "home");
        List<Integer> presetNames;
        // The office scenario offers only the office and meeting room names.
        if (Intrinsics.areEqual(scenario, "office")) {
            presetNames = CollectionsKt.listOf(new Integer[]{R.string.device_name_office, R.string.device_name_meeting_room});
        } else {
            presetNames = CollectionsKt.listOf(new Integer[]{
                    R.string.device_name_living_room, R.string.device_name_study, R.string.device_name_bedroom,
                    R.string.device_name_office, R.string.device_name_meeting_room});
        }

        Iterator<Integer> presetIterator = presetNames.iterator();
        while (presetIterator.hasNext()) {
            int resId = presetIterator.next();
            ChipButton chip = new ChipButton(this$0);
            chip.setText(resId);
            // Mode 1 makes ValueClickListener write this preset's string resource into nameInput
            // and move the cursor to its end.
            chip.setOnClickListener(new ValueClickListener(nameInput, resId, 1));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            presets.addView(chip, lp);
        }

        HorizontalScrollView scrollView = new HorizontalScrollView(this$0);
        // The chips sit in one horizontal row that scrolls when it is wider than the dialog; the
        // scroll bar is hidden.
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.addView(presets);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(scrollView, scrollLp);

        // The title is edit_device_name, and the platform OK and Cancel strings are passed as
        // button labels.
        AlertDialog dialog = DialogFactory.createBuilder(this$0, R.string.edit_device_name,
                        android.R.string.ok, android.R.string.cancel, null, 48)
                .setView(container)
                .create();
        DeviceNameDialogListener listener = new DeviceNameDialogListener(
                dialog, prefs, nameInput, identityLabel, this$0, str, deviceId, nameSuffix, name);
        // Attached before show(), so the listener is in place when the dialog first appears.
        dialog.setOnShowListener(listener);
        dialog.show();
    }
}
