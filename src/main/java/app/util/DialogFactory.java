package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.selvivia.dst.R;

import java.util.WeakHashMap;

/**
 * The app's dialog builders and compound icons. styles keeps the icon each TextView was given by
 * setIcon, so it can be read back.
 */
public final class DialogFactory {
    public static final WeakHashMap<TextView, DialogStyle> styles = new WeakHashMap<>();
    // The same map under the names its callers read.
    public static final WeakHashMap<TextView, DialogStyle> ViewTags = styles;
    public static final WeakHashMap<TextView, DialogStyle> tags = styles;
    public static final WeakHashMap<TextView, ViewTag> viewTags = new WeakHashMap<>();
    public static final WeakHashMap<TextView, TextViewState> textViewStates = new WeakHashMap<>();

    private DialogFactory() {
    }

    /** The icon set on one TextView. */
    public static final class DialogStyle {
        public final Integer iconRes;
        public final int position;
        public final ColorStateList tint;

        public DialogStyle(Integer iconRes, int position, ColorStateList tint) {
            this.iconRes = iconRes;
            this.position = position;
            this.tint = tint;
        }
    }

    /** Types of the maps that callers read only to load this class. */
    public static final class ViewTag {
    }

    public static final class TextViewState {
    }

    /**
     * A dialog builder with a title and the buttons whose labels are given; a null label leaves the
     * button out. defaults is a bitmask: 4 no positive button, 8 no negative button, 16 no positive
     * listener.
     */
    public static AlertDialog.Builder createBuilder(Context context, int title, Integer positive, Integer negative, DialogInterface.OnClickListener onPositive, int defaults) {
        return createBuilder(context, title, (defaults & 4) != 0 ? null : positive, (defaults & 8) != 0 ? null : negative, (defaults & 16) != 0 ? null : onPositive, null);
    }

    public static AlertDialog.Builder createBuilder(Context context, int title, Integer positive, Integer negative, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);
        if (positive != null) {
            builder.setPositiveButton(positive, onPositive);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, onNegative);
        }
        return builder;
    }

    public static AlertDialog.Builder createDialog(Context context, int title, Integer positive, Integer negative, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        return createBuilder(context, title, positive, negative, onPositive, onNegative);
    }

    public static AlertDialog.Builder buildConfirmDialog(Context context, int title, Integer positive, Integer negative, DialogInterface.OnClickListener onPositive, int defaults) {
        return createBuilder(context, title, positive, negative, onPositive, defaults);
    }

    /** Loads a drawable resource; a bitmap gets corners rounded by radius pixels. */
    public static Drawable loadDrawable(Context context, int resId, float radius) {
        Resources resources = context.getResources();
        android.graphics.Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        if (bitmap == null) {
            return ContextCompat.getDrawable(context, resId);
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Puts the icon beside the text: position 0 start, 1 end, 2 top, 3 bottom; sizeRes and
     * paddingRes are dimensions. A null icon clears it. defaults is a bitmask: 4 size dp20, 8
     * padding dp8, 16 position start, 32 no tint.
     */
    public static void setIcon(TextView view, Integer iconRes, int sizeRes, int paddingRes, int position, ColorStateList tint, int defaults) {
        if ((defaults & 4) != 0) {
            sizeRes = R.dimen.dp20;
        }
        if ((defaults & 8) != 0) {
            paddingRes = R.dimen.dp8;
        }
        if ((defaults & 16) != 0) {
            position = 0;
        }
        if ((defaults & 32) != 0) {
            tint = null;
        }
        styles.put(view, new DialogStyle(iconRes, position, tint));
        Drawable icon = null;
        if (iconRes != null) {
            Drawable loaded = ContextCompat.getDrawable(view.getContext(), iconRes);
            if (loaded != null) {
                icon = loaded.mutate();
                int size = view.getResources().getDimensionPixelSize(sizeRes);
                icon.setBounds(0, 0, size, size);
                if (tint != null) {
                    icon.setTintList(tint);
                }
            }
        }
        view.setCompoundDrawablePadding(view.getResources().getDimensionPixelSize(paddingRes));
        view.setCompoundDrawablesRelative(position == 0 ? icon : null, position == 2 ? icon : null,
                position == 1 ? icon : null, position == 3 ? icon : null);
    }

    /** A tab's icon: setIcon with every argument given. */
    public static void styleTab(TextView view, Integer iconRes, int sizeRes, int paddingRes, int position, ColorStateList tint) {
        setIcon(view, iconRes, sizeRes, paddingRes, position, tint, 0);
    }
}
