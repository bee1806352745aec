/*
 * Builds an image button with the theme's borderless ripple and the icon scaled to fit.
 */
package app.ui;

import android.content.Context;
import android.util.TypedValue;
import android.widget.ImageButton;

/** Borderless toolbar image button with the theme's click feedback. */
public final class ToolbarButton extends ImageButton {
    public ToolbarButton(Context context) {
        super(context);
        TypedValue value = new TypedValue();
        // With resolveRefs true, resourceId holds the drawable the theme attribute points to.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true);
        setBackgroundResource(value.resourceId);
        setScaleType(ScaleType.CENTER_INSIDE);
    }
}
