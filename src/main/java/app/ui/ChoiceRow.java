package app.ui;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selvivia.dst.R;

import java.util.List;

import kotlin.jvm.functions.Function1;

/** A settings row: a title and one radio button per label, in one line that scrolls sideways when it is too long. */
public final class ChoiceRow {
    private ChoiceRow() {
    }

    /**
     * Adds the row to parent with selected checked (-1 checks none); layout adjusts the row's
     * layout params and onSelect gets the index the user picks.
     */
    public static RadioGroup addChoiceRow(LinearLayout parent, int titleRes, List<String> labels, int selected, Function1 layout, final Function1 onSelect) {
        TextView title = new TextView(parent.getContext());
        title.setText(titleRes);
        title.setTextColor(parent.getResources().getColor(R.color.selvivia_settings_label));
        title.setTextSize(0, parent.getResources().getDimension(R.dimen.sp16));
        parent.addView(title, new LinearLayout.LayoutParams(-1, -2));
        RadioGroup group = new RadioGroup(parent.getContext());
        group.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < labels.size(); i++) {
            RadioButton button = new RadioButton(parent.getContext());
            button.setId(View.generateViewId());
            button.setText(labels.get(i));
            button.setTextColor(parent.getResources().getColor(R.color.selvivia_text_primary));
            button.setTextSize(0, parent.getResources().getDimension(R.dimen.sp16));
            group.addView(button, new RadioGroup.LayoutParams(-2, -2));
        }
        if (selected >= 0 && selected < labels.size()) {
            group.check(group.getChildAt(selected).getId());
        }
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            int index = radioGroup.indexOfChild(radioGroup.findViewById(checkedId));
            if (index >= 0) {
                onSelect.invoke(index);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        layout.invoke(params);
        // 24 language choices do not fit in a screen's width; the scroll keeps every choice reachable.
        HorizontalScrollView line = new HorizontalScrollView(parent.getContext());
        line.addView(group);
        parent.addView(line, params);
        return group;
    }
}
