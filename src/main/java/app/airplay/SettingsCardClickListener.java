/*
 * Click listener for one settings category button. It holds the category index, the
 * SettingsActivity and the button and card lists. On a tap it null-checks the captured references
 * and passes all of them to the static SettingsActivity.selectCategory, which does the switching.
 */
package app.airplay;

import android.view.View;

import com.selvivia.dst.SettingsActivity;

import java.util.List;

/// Selects the settings category `which` when its button is tapped.
public final class SettingsCardClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final List buttons;
    public final List cards;
    public final int which;

    public SettingsCardClickListener(
            int which, SettingsActivity activity, List buttons, List cards) {
        this.which = which;
        this.activity = activity;
        this.buttons = buttons;
        this.cards = cards;
    }

    @Override
    public final void onClick(View view) {
        int flag = SettingsActivity.NO_FLAG;
        SettingsActivity activity = this.activity;
        // Each check names the captured variable it guards and throws if that reference is null,
        // before selectCategory runs.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
        List buttons = this.buttons;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(buttons, "$buttons");
        List cards = this.cards;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cards, "$cards");
        SettingsActivity.selectCategory(which, activity, buttons, cards);
    }
}
