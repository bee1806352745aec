/*
 * Builds a full-screen settings screen over a background image: a title, a left column of six
 * category buttons, and beside it six card pages, of which only one is shown. Buttons and pages
 * are matched by list index. Each button gets a SettingsCardClickListener with its index and both
 * lists, and selectCategory shows the matching page and selects the matching button. The chosen
 * index is saved under "category" and restored on recreation. Activity results go to
 * ReceiveStorage, which also fills the file settings page.
 */
package com.selvivia.dst;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.airplay.PlaybackSettings;
import app.airplay.SettingsCardClickListener;
import app.util.AppUtils;
import app.discovery.ReceiveStorage;
import app.settings.BaseActivity;
import app.transfer.CastFeature;
import app.ui.ExpandingButton;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SettingsActivity extends BaseActivity {
    public static final int NO_FLAG = 0;
    public final boolean settingsEnabled = true;
    /**
     * Index into both the button list and the page list; selectCategory is its only writer here.
     */
    public int selectedCategory;

    @Override public final boolean isFullscreen() { return settingsEnabled; }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(getDimensionPixels(R.dimen.dp32), getDimensionPixels(R.dimen.dp20), getDimensionPixels(R.dimen.dp32), getDimensionPixels(R.dimen.dp24));

        TextView title = new TextView(this);
        title.setText(R.string.tab_settings);
        // Unit 0 is pixels, which matches the pixel value that getDimension already returns for
        // sp24.
        title.setTextSize(0, title.getResources().getDimension(R.dimen.sp24));
        title.setTextColor(title.getResources().getColor(R.color.selvivia_text_primary));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.bottomMargin = getDimensionPixels(R.dimen.dp20);
        root.addView(title, titleParams);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.HORIZONTAL);
        // Height 0 with weight 1 gives the row of buttons and pages all the vertical space left
        // after the title.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.VERTICAL);
        ScrollView navScroll = new ScrollView(this);
        navScroll.addView(nav);
        ViewGroup.MarginLayoutParams navParams = new LinearLayout.LayoutParams(-2, -1);
        navParams.setMarginEnd(getDimensionPixels(R.dimen.dp24));
        content.addView(navScroll, navParams);

        List<ExpandingButton> buttons = ArraysKt.asList(new ExpandingButton[]{item(this, R.string.general_settings),
                item(this, R.string.cast_settings), item(this, R.string.file_settings),
                item(this, R.string.playback_settings), item(this, R.string.webpage_settings), item(this, R.string.about)});
        for (int i = 0; i < buttons.size(); i++) {
            ExpandingButton button = buttons.get(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            if (i > 0) params.topMargin = getDimensionPixels(R.dimen.dp12);
            nav.addView(button, params);
        }

        // Pages are listed in the same order as the buttons, so index 3 pairs the playback
        // settings button with the player settings page. Each lambda fills its page once, when
        // page() builds it.
        List<ScrollView> pages = ArraysKt.asList(new ScrollView[]{
                page(this, content, it -> { AppUtils.addGeneralSettings(this, it, true); return Unit.INSTANCE; }),
                page(this, content, it -> { CastFeature.addCastSettings(this, it, new BottomMarginSetter(this)); return Unit.INSTANCE; }),
                page(this, content, it -> { ReceiveStorage.instance.addSettingsRows(this, it); return Unit.INSTANCE; }),
                page(this, content, it -> { PlaybackSettings.addPlayerSettings(this, it, null, 8); return Unit.INSTANCE; }),
                page(this, content, it -> { CastFeature.addBuiltinBrowserSwitch(this, it); return Unit.INSTANCE; }),
                page(this, content, it -> { AppUtils.showAbout(this, it, R.drawable.selvivia_dst_logo, R.string.app_dst_name); return Unit.INSTANCE; })
        });
        for (int i = 0; i < buttons.size(); i++) buttons.get(i).setOnClickListener(new SettingsCardClickListener(i, this, buttons, pages));
        // A saved index above the last one is capped, so 7 becomes 5 with six buttons; with no
        // saved state the first category is shown.
        selectCategory(RangesKt.coerceAtMost(savedInstanceState != null ? savedInstanceState.getInt("category") : 0, CollectionsKt.getLastIndex(buttons)), this, buttons, pages);

        FrameLayout frame = new FrameLayout(this);
        ImageView background = new ImageView(this);
        background.setImageResource(R.drawable.default_bg);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(background, new FrameLayout.LayoutParams(-1, -1));
        frame.addView(root, new FrameLayout.LayoutParams(-1, -1));
        setContentView(frame);
        // Runs after selectCategory, so selectedCategory already holds the restored index and
        // focus lands on the button of the visible page.
        buttons.get(selectedCategory).requestFocus();
    }

    /** Builds a hidden rounded card page filled by {@code block} and adds it to {@code parent}. */
    public static final ScrollView page(SettingsActivity activity, LinearLayout parent, Function1<? super LinearLayout, Unit> block) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(activity.getDimensionPixels(R.dimen.dp24), activity.getDimensionPixels(R.dimen.dp20), activity.getDimensionPixels(R.dimen.dp24), activity.getDimensionPixels(R.dimen.dp20));
        // The block receives the padded vertical LinearLayout and adds its rows directly to it.
        block.invoke(content);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        // Pages start hidden; selectCategory later shows the one whose index matches.
        scroll.setVisibility(View.GONE);
        GradientDrawable background = new GradientDrawable();
        background.setColor(scroll.getResources().getColor(R.color.selvivia_tv_card));
        background.setCornerRadius(scroll.getResources().getDimension(R.dimen.dp20));
        scroll.setBackground(background);
        // Clipping to the outline keeps the children inside the rounded dp20 corners of the
        // background.
        scroll.setClipToOutline(true);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Width 0 with weight 1 lets the page take the row width that the navigation column
        // leaves.
        parent.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1f));
        return scroll;
    }

    /**
     * Builds one navigation button that shows the given string resource; the other ExpandingButton
     * arguments are the same for all six.
     */
    public static final ExpandingButton item(SettingsActivity activity, int title) {
        ExpandingButton button = new ExpandingButton(activity, 0, true, R.dimen.dp10, R.drawable.dst_gradient_bg, false, 210);
        button.setText(title);
        return button;
    }

    /**
     * Walks both lists with a running counter, selecting only the button at index and showing only
     * the page at index. An index with no match leaves every button unselected and every page
     * hidden.
     */
    public static final void selectCategory(int index, SettingsActivity activity, List<ExpandingButton> buttons, List<ScrollView> pages) {
        activity.selectedCategory = index;
        int i = 0;
        for (ExpandingButton button : buttons) {
            int current = i++;
            if (current < 0) CollectionsKt.throwIndexOverflow();
            button.setSelected(current == index);
        }
        i = 0;
        for (ScrollView page : pages) {
            int current = i++;
            if (current < 0) CollectionsKt.throwIndexOverflow();
            page.setVisibility(current == index ? View.VISIBLE : View.GONE);
        }
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to ReceiveStorage with its request code, whatever that code is.
        ReceiveStorage.instance.handlePickerResult(this, requestCode, resultCode, data);
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate, where it is capped to the last button index.
        outState.putInt("category", selectedCategory);
        super.onSaveInstanceState(outState);
    }
}
