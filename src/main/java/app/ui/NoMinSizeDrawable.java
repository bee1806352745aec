/*
 * A state-list drawable reporting zero minimum size, so backgrounds never raise the view's
 * minimum.
 */
package app.ui;

import android.graphics.drawable.StateListDrawable;

public final class NoMinSizeDrawable extends StateListDrawable {
    @Override
    public final int getMinimumHeight() {
        return 0;
    }

    @Override
    public final int getMinimumWidth() {
        return 0;
    }
}
