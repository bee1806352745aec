/*
 * Builds a pill-shaped outlined button in code, with size, colours and padding from the app's
 * resources.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import com.selvivia.dst.R;

/** Small rounded outlined button for a preset value. */
public final class ChipButton extends Button {
    public ChipButton(Context context) {
        super(context);
        setAllCaps(false);
        // Unit 0 is pixels, matching getDimension, which already returns the sp size converted to
        // pixels.
        setTextSize(0, getResources().getDimension(R.dimen.sp14));
        setTextColor(getResources().getColor(R.color.selvivia_text_primary));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(getResources().getDimension(R.dimen.dp128));
        background.setColor(getResources().getColor(R.color.selvivia_tv_card));
        background.setStroke(getResources().getDimensionPixelSize(R.dimen.dp1), getResources().getColor(R.color.selvivia_divider));
        setBackground(background);
        // TextView and View each keep a minimum width, so both are cleared to let the chip shrink
        // to its text.
        setMinWidth(0);
        setMinimumWidth(0);
        setMinHeight(getResources().getDimensionPixelSize(R.dimen.dp32));
        // The View minimum follows the TextView minimum just set, so both require the 32dp height.
        setMinimumHeight(getMinHeight());
        int padding = getResources().getDimensionPixelSize(R.dimen.dp12);
        setPadding(padding, 0, padding, 0);
    }
}
