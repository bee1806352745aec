/*
 * A text button with rounded, state-dependent backgrounds that can collapse to a narrow width
 * while unfocused and widen to show its label when focused. The constructor fills optional
 * arguments from a defaults bitmask, builds a state-list background from GradientDrawable or icon
 * layers, and sets text colors, size, minimum sizes and padding. For animated buttons the label is
 * saved on first attach and cleared while unfocused; focus changes then call animateWidth, which
 * either sets the width at once or drives it with a RepeatingTimer and cosine easing. The running
 * timer is kept so a new animation or a detach cancels it first.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.DialogFactory;
import app.util.RepeatingTimer;

import com.selvivia.dst.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.WeakHashMap;

public final class ExpandingButton extends Button {
    /**
     * Label shown when expanded; taken from getText on the first attach of an animateText button
     * and kept while the visible text is cleared.
     */
    public CharSequence fullText;
    public final boolean animateText;
    public final boolean scaleOnFocus = false;
    /**
     * When true, gaining focus performs a click, selected-state backgrounds are added, and text
     * and minimum width are larger.
     */
    public final boolean toggleable;
    /**
     * Set once fullText is captured; it also gates animateWidth in onFocusChanged.
     */
    public boolean textSaved;
    /**
     * Latest width animation, or null before the first animated call; cancelled and its lastTick
     * reset before a new one starts and on detach.
     */
    public RepeatingTimer pendingAnimation;

    /**
     * Arguments whose bit is set in defaults are replaced: 2 text color, 4 toggleable, 8 radius,
     * 32 icon, 64 animateText. For example defaults 36 gives a non-toggleable button with no icon,
     * whatever was passed for those.
     */
    public ExpandingButton(Context context, int textColorRes, boolean toggleable, int radiusRes, Integer iconRes, boolean animateText, int defaults) {
        super(context);
        if ((defaults & 4) != 0) {
            toggleable = false;
        }
        radiusRes = (defaults & 8) != 0 ? R.dimen.dp128 : radiusRes;
        iconRes = (defaults & 32) != 0 ? null : iconRes;
        animateText = (defaults & 64) != 0 ? false : animateText;
        Intrinsics.checkNotNullParameter(context, "context");
        int colorRes = (defaults & 2) != 0 ? R.color.selvivia_text_primary : textColorRes;
        this.animateText = animateText;
        this.fullText = "";
        this.toggleable = toggleable;
        final int textColor = getResources().getColor(colorRes);
        final int whiteColor = getResources().getColor(R.color.selvivia_white);
        final int scrimColor = getResources().getColor(R.color.selvivia_controls_scrim);
        // NoMinSizeDrawable reports zero minimum size, so only the minimum sizes set below bound
        // the view; StateListDrawable uses the first entry whose states match, so specific states
        // come before the empty-state fallback at the end.
        StateListDrawable stateListDrawable = new NoMinSizeDrawable();
        stateListDrawable.addState(new int[]{-16842910}, createBackground(textColor, whiteColor, this, radiusRes, false, scrimColor, false));
        // Toggle entries go before the plain focused and pressed ones so a selected button keeps
        // its selected look while focused or pressed. Without an icon, selected with focus or
        // press is filled and outlined in textColor, and selected alone is whiteColor with a
        // textColor outline.
        if (toggleable) {
            final int[] selectedFocused = {android.R.attr.state_selected, android.R.attr.state_focused};
            stateListDrawable.addState(selectedFocused, iconRes != null ? createIconDrawable(iconRes, context, this, radiusRes, textColor, whiteColor, false, scrimColor) : buildBackground(textColor, whiteColor, this, radiusRes, false, scrimColor, true, true));
            final int[] selectedPressed = {android.R.attr.state_selected, android.R.attr.state_pressed};
            stateListDrawable.addState(selectedPressed, iconRes != null ? createIconDrawable(iconRes, context, this, radiusRes, textColor, whiteColor, false, scrimColor) : buildBackground(textColor, whiteColor, this, radiusRes, false, scrimColor, true, true));
            final int[] selected = {android.R.attr.state_selected};
            stateListDrawable.addState(selected, buildBackground(textColor, whiteColor, this, radiusRes, false, scrimColor, false, true));
        }
        final int[] focused = {android.R.attr.state_focused};
        // Focused and pressed share one look: the icon when given, else a shape filled with
        // textColor, matched by white text in the color list below.
        stateListDrawable.addState(focused, createIconDrawable(iconRes, context, this, radiusRes, textColor, whiteColor, false, scrimColor));
        final int[] pressed = {android.R.attr.state_pressed};
        stateListDrawable.addState(pressed, createIconDrawable(iconRes, context, this, radiusRes, textColor, whiteColor, false, scrimColor));
        // An empty state array matches anything, so this entry must stay last; it is a whiteColor
        // shape with no stroke.
        stateListDrawable.addState(new int[0], createBackground(textColor, whiteColor, this, radiusRes, false, scrimColor, false));
        setBackground(stateListDrawable);
        setBackgroundTintList(null);
        setStateListAnimator(null);
        setMaxLines(1);
        // Text colors use the same first-match order as the background: white for focused and
        // pressed, textColor as the fallback, and the settings label color for the first listed
        // state.
        setTextColor(new ColorStateList(new int[][]{new int[]{-16842910}, new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_pressed}, new int[0]}, new int[]{getResources().getColor(R.color.selvivia_settings_label), whiteColor, whiteColor, textColor}));
        // Unit 0 means raw pixels, matching the pixel value getDimension returns.
        setTextSize(0, getResources().getDimension(toggleable ? R.dimen.sp18 : R.dimen.sp16));
        setAllCaps(false);
        setFocusable(true);
        WeakHashMap<TextView, DialogFactory.DialogStyle> styles = DialogFactory.styles;
        Button button = this;
        Resources resources = button.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        // A TextView keeps setMinWidth and setMinimumWidth as separate limits, so both get the
        // same value; for non-toggleable buttons this dp32 is also animateWidth's collapsed width.
        button.setMinWidth(resources.getDimensionPixelSize(toggleable ? R.dimen.dp128 : R.dimen.dp32));
        button.setMinimumWidth(button.getMinWidth());
        Resources resources2 = button.getResources();
        Intrinsics.checkNotNullExpressionValue(resources2, "resources");
        button.setMinHeight(resources2.getDimensionPixelSize(R.dimen.dp32));
        button.setMinimumHeight(button.getMinHeight());
        Resources resources3 = button.getResources();
        Intrinsics.checkNotNullExpressionValue(resources3, "resources");
        // Animated buttons get only dp6 side padding and no vertical padding, leaving room for the
        // label within the narrow widths animateWidth sets; other buttons use dp20 by dp6.
        if (animateText) {
            int dimensionPixelSize = resources3.getDimensionPixelSize(R.dimen.dp6);
            Resources resources4 = button.getResources();
            Intrinsics.checkNotNullExpressionValue(resources4, "resources");
            button.setPadding(dimensionPixelSize, 0, resources4.getDimensionPixelSize(R.dimen.dp6), 0);
            return;
        }
        button.setPadding(resources3.getDimensionPixelSize(R.dimen.dp20), button.getResources().getDimensionPixelSize(R.dimen.dp6), button.getResources().getDimensionPixelSize(R.dimen.dp20), button.getResources().getDimensionPixelSize(R.dimen.dp6));
    }

    /**
     * Shorthand for buildBackground without the text-colored outline; strokeScrim can still add a
     * scrimColor stroke.
     */
    public static GradientDrawable createBackground(int color, int backgroundColor, ExpandingButton button, int radiusRes, boolean strokeScrim, int scrimColor, boolean filled) {
        return buildBackground(color, backgroundColor, button, radiusRes, strokeScrim, scrimColor, filled, false);
    }

    /**
     * With an icon, DialogFactory loads it using the radius resolved to pixels; without one, a
     * shape filled with color stands in, so the returned drawable is never null.
     */
    public static final Drawable createIconDrawable(Integer iconRes, Context context, ExpandingButton button, int radiusRes, int color, int backgroundColor, boolean strokeScrim, int scrimColor) {
        Drawable drawable;
        if (iconRes != null) {
            WeakHashMap<TextView, DialogFactory.DialogStyle> styles = DialogFactory.styles;
            drawable = DialogFactory.loadDrawable(context, iconRes, button.getResources().getDimension(radiusRes));
        } else {
            drawable = createBackground(color, backgroundColor, button, radiusRes, strokeScrim, scrimColor, true);
        }
        return drawable;
    }

    /**
     * filled picks color, else backgroundColor. outlined wins over strokeScrim, so at most one 2dp
     * stroke is drawn, in color or in scrimColor.
     */
    public static final GradientDrawable buildBackground(int color, int backgroundColor, ExpandingButton button, int radiusRes, boolean strokeScrim, int scrimColor, boolean filled, boolean outlined) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(filled ? color : backgroundColor);
        gradientDrawable.setCornerRadius(button.getResources().getDimension(radiusRes));
        if (outlined) {
            WeakHashMap<TextView, DialogFactory.DialogStyle> styles = DialogFactory.styles;
            Resources resources = button.getResources();
            Intrinsics.checkNotNullExpressionValue(resources, "resources");
            gradientDrawable.setStroke(resources.getDimensionPixelSize(R.dimen.dp2), color);
        } else if (strokeScrim) {
            WeakHashMap<TextView, DialogFactory.DialogStyle> styles2 = DialogFactory.styles;
            Resources resources2 = button.getResources();
            Intrinsics.checkNotNullExpressionValue(resources2, "resources");
            gradientDrawable.setStroke(resources2.getDimensionPixelSize(R.dimen.dp2), scrimColor);
        }
        return gradientDrawable;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scaleOnFocus) {
            ViewParent parent = getParent();
            while (parent instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) parent;
                if (viewGroup.getId() == 16908290 || (parent instanceof ScrollView) || (parent instanceof HorizontalScrollView)) {
                    break;
                }
                viewGroup.setClipChildren(false);
                viewGroup.setClipToPadding(false);
                parent = viewGroup.getParent();
            }
        }
        if (this.animateText) {
            // Only the first attach reads getText, since later ones would read the empty string
            // set below.
            if (!this.textSaved) {
                CharSequence text = getText();
                Intrinsics.checkNotNullExpressionValue(text, "text");
                this.fullText = text;
                this.textSaved = true;
            }
            // A focused button keeps its label, and the posted task sizes the width to match.
            if (!hasFocus()) {
                setText("");
            }
            // Posted rather than called directly: animateWidth returns early without layout
            // params, and the task itself checks the button is still attached when it runs.
            post(new DispatchTask(0, this));
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops any width animation so its callbacks no longer set layout params or text on a
        // detached view.
        RepeatingTimer repeatingTimer = this.pendingAnimation;
        if (repeatingTimer != null) {
            repeatingTimer.cancel();
            repeatingTimer.lastTick = 0L;
        }
        animate().cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Sets the width to the collapsed dp32 size, or to the label's width plus margins, either at
     * once or eased over a RepeatingTimer.
     */
    public final void animateWidth(final boolean expand, boolean animated) {
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Without layout params there is no width to set, so the call does nothing, not even
        // cancelling a running animation.
        if (layoutParams == null) {
            return;
        }
        // The previous animation is stopped first so it stops writing layoutParams.width before
        // the new one starts.
        RepeatingTimer repeatingTimer = this.pendingAnimation;
        if (repeatingTimer != null) {
            repeatingTimer.cancel();
            repeatingTimer.lastTick = 0L;
        }
        ExpandingButton expandingButton = this;
        WeakHashMap<TextView, DialogFactory.DialogStyle> styles = DialogFactory.styles;
        Resources resources = expandingButton.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        int dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.dp32);
        // The label is restored before measuring and before the width grows, so it shows while the
        // button widens; collapsing clears it only at the end.
        if (expand) {
            expandingButton.setText(this.fullText);
        }
        final int targetWidth;
        if (expand) {
            // Expanded width is the text width plus dp32 plus dp12; at density 1, a 100 px label
            // gives 100 + 32 + 12 = 144 px.
            int textWidth = ((int) expandingButton.getPaint().measureText(this.fullText.toString())) + dimensionPixelSize;
            Resources resources2 = expandingButton.getResources();
            Intrinsics.checkNotNullExpressionValue(resources2, "resources");
            targetWidth = resources2.getDimensionPixelSize(R.dimen.dp12) + textWidth;
        } else {
            targetWidth = dimensionPixelSize;
        }
        // dimensionPixelSize is reused as the start width: the current width once laid out, else
        // the collapsed dp32 width.
        if (expandingButton.getWidth() > 0) {
            dimensionPixelSize = expandingButton.getWidth();
        }
        // Without animation the width is set at once, and a collapse clears the label immediately.
        if (!animated) {
            layoutParams.width = targetWidth;
            expandingButton.setLayoutParams(layoutParams);
            if (expand) {
                return;
            }
            expandingButton.setText("");
            return;
        }
        final int startWidth = dimensionPixelSize;
        // The no-argument callback clears the label on a collapse unless focus has come back
        // meanwhile; the progress callback sets the width.
        RepeatingTimer timer = new RepeatingTimer(160L, false, new Function0() {
            @Override
            public final Object invoke() {
                if (!expand && !ExpandingButton.this.hasFocus()) {
                    ExpandingButton.this.setText("");
                }
                return Unit.INSTANCE;
            }
        }, new Function1() {
            @Override
            public final Object invoke(Object progress) {
                // Cosine easing between the start and target width.
                double eased = (1 - Math.cos(((Number) progress).floatValue() * 3.141592653589793d)) / 2;
                // At progress 0.5 eased is 0.5, so going from 64 to 144 px the width is 104;
                // progress 0 and 1 give exactly the start and target widths.
                layoutParams.width = startWidth + ((int) ((targetWidth - startWidth) * eased));
                ExpandingButton.this.setLayoutParams(layoutParams);
                return Unit.INSTANCE;
            }
        }, 2);
        // The timer is started here by marking it running, recording the start on the uptime clock
        // and running its tick at once, so the width starts changing within this call.
        if (!timer.running) {
            timer.running = true;
            timer.startTime = SystemClock.uptimeMillis();
            timer.tick.run();
        }
        // Stored so the next animateWidth call or a detach can cancel it.
        this.pendingAnimation = timer;
    }

    @Override
    public final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // A toggleable button is clicked whenever it gains focus, so moving focus onto it acts as
        // selecting it.
        if (this.toggleable && gainFocus) {
            performClick();
        }
        // Needs the view attached and the label captured; otherwise a focus change leaves the
        // width alone.
        if (this.animateText && isAttachedToWindow() && this.textSaved) {
            animateWidth(gainFocus, true);
        }
        if (this.scaleOnFocus) {
            float scale = gainFocus ? 1.1f : 1.0f;
            animate().cancel();
            animate().scaleX(scale).scaleY(scale).setDuration(160L).start();
        }
    }
}
