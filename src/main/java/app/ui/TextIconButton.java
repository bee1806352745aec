package app.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;

import app.util.DialogFactory;
import com.selvivia.dst.R;

/** Button with a text and an optional icon at its start, on the given background. */
public final class TextIconButton extends Button {
    public TextIconButton(Context context, int textRes, Integer iconRes, Integer backgroundRes) {
        super(context);
        setText(textRes);
        setAllCaps(false);
        setGravity(Gravity.CENTER);
        setTextColor(getResources().getColor(R.color.selvivia_white));
        setTextSize(0, getResources().getDimension(R.dimen.sp16));
        if (backgroundRes != null) {
            setBackgroundResource(backgroundRes);
        }
        DialogFactory.setIcon(this, iconRes, 0, 0, 0, null, 60);
    }
}
