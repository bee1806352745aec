/*
 * Builds a determinate horizontal bar tinted with the accent colour on a divider-coloured track.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ProgressBar;

import com.selvivia.dst.R;

/** Horizontal progress bar of a transfer row. */
public final class TransferProgressBar extends ProgressBar {
    public TransferProgressBar(Context context) {
        // The horizontal style comes in as the default style attribute, since no XML attributes
        // are given.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.selvivia_accent)));
        setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.selvivia_divider)));
    }
}
