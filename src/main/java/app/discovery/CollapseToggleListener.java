/*
 * Toggles a collapsible section on click: it flips a shared flag, saves the flag to preferences,
 * and updates the section body and its arrow icon to match.
 */
package app.discovery;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvivia.dst.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;

public final class CollapseToggleListener implements View.OnClickListener {
    /**
     * Held by reference, so the creator and this listener read and write the same collapsed state.
     */
    public final BooleanRef collapsed;
    public final SharedPreferences prefs;
    public final String prefKey;
    public final LinearLayout body;
    public final ImageView indicator;

    public CollapseToggleListener(BooleanRef collapsed, SharedPreferences prefs, String prefKey, LinearLayout body, ImageView indicator) {
        this.collapsed = collapsed;
        this.prefs = prefs;
        this.prefKey = prefKey;
        this.body = body;
        this.indicator = indicator;
    }

    @Override
    public void onClick(View v) {
        BooleanRef collapsed = this.collapsed;
        Intrinsics.checkNotNullParameter(collapsed, "$collapsed");
        LinearLayout body = this.body;
        Intrinsics.checkNotNullParameter(body, "$body");
        ImageView indicator = this.indicator;
        Intrinsics.checkNotNullParameter(indicator, "$indicator");
        // The flag is flipped first so the saved value, the visibility and the icon all use the
        // new state; apply() writes the preference asynchronously.
        collapsed.element = !collapsed.element;
        this.prefs.edit().putBoolean(this.prefKey, collapsed.element).apply();
        // GONE removes the body from layout entirely instead of leaving blank space.
        body.setVisibility(collapsed.element ? View.GONE : View.VISIBLE);
        indicator.setImageResource(collapsed.element ? R.drawable.ic_down : R.drawable.ic_up);
    }
}
