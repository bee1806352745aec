package app.ui;

import android.content.Context;
import android.widget.ImageButton;

/**
 * Image button whose tag holds the string id of what it does; that string is its content
 * description.
 */
public class IconButton extends ImageButton {
    public IconButton(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setBackground(null);
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        if (tag instanceof Integer) {
            setContentDescription(getResources().getString((Integer) tag));
        }
    }
}
