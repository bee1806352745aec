/*
 * Passes every argument to ChoiceRow.addChoiceRow unchanged and returns the RadioGroup it made.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.RadioGroup;

import java.util.List;

import kotlin.jvm.functions.Function1;

/** ChoiceRow under the name some settings pages call. */
public final class ChoiceRows {
    private ChoiceRows() {
    }

    /**
     * The selected index, layout function and selection callback have the same meaning here.
     */
    public static RadioGroup choice(LinearLayout parent, int titleRes, List<String> labels, int selected, Function1 layout, Function1 onSelect) {
        return ChoiceRow.addChoiceRow(parent, titleRes, labels, selected, layout, onSelect);
    }
}
