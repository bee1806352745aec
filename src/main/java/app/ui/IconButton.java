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

    public IconButton(Context context, int labelRes, int iconRes, int backgroundRes) {
        this(context);
        setImageResource(iconRes);
        setBackgroundResource(backgroundRes);
        setTag(Integer.valueOf(labelRes));
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        if (tag instanceof Integer) {
            setContentDescription(getResources().getString((Integer) tag));
        }
    }
}
