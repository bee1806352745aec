/*
 * A vertical panel that lists file transfers: a header, a placeholder line shown until a transfer
 * arrives, a list of rows, and a clear button. updateTransfer is the entry point. Each JSON state
 * creates a row keyed by transferId in rows or refreshes the existing one. The row shows name,
 * sizes, speed, status text and result icon, plus progress out of 1000, and gets an open action
 * once complete with a uri. Updates for ids in dismissedIds are dropped before any view changes.
 * CastFeature.verified picks the clear button's type, and both it and each row's delete button use
 * listeners that receive this view.
 */
package app.airplay;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvivia.dst.R;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.WeakHashMap;

import org.json.JSONObject;

import app.transfer.CastFeature;
import app.ui.ExpandingButton;
import app.ui.IconButton;
import app.ui.TextIconButton;
import app.ui.TransferProgressBar;
import app.util.DialogFactory;
import kotlin.Pair;

public final class TransfersView extends LinearLayout {
    /**
     * Context for every child view, also used to format sizes and look up status strings.
     */
    public final Activity activity;
    /**
     * Holds one child per transfer, in the order each id was first seen.
     */
    public final LinearLayout listLayout;
    public final TextView statusView;
    /**
     * Hidden until the first accepted update; its concrete class depends on CastFeature.verified.
     */
    public final Button clearRecords;
    /**
     * Maps transferId to its Row, so repeated updates for one id reuse the same views.
     */
    public final LinkedHashMap<String, Row> rows = new LinkedHashMap<>();
    /// Ids of transfers whose state updates are ignored.
    public final LinkedHashSet<String> dismissedIds = new LinkedHashSet<>();

    public TransfersView(Activity activity) {
        super(activity);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        LinearLayout listLayout = new LinearLayout(activity);
        // 1 is LinearLayout.VERTICAL.
        listLayout.setOrientation(1);
        this.listLayout = listLayout;
        TextView statusView = new TextView(activity);
        statusView.setText(R.string.file_receive_empty);
        statusView.setTextColor(statusView.getResources().getColor(R.color.selvivia_text_primary));
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the sp16 dimension, already converted to
        // pixels, is applied as it is.
        statusView.setTextSize(0, statusView.getResources().getDimension(R.dimen.sp16));
        WeakHashMap<TextView, DialogFactory.ViewTag> bindings = DialogFactory.viewTags;
        Resources resources = statusView.getResources();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resources, "resources");
        int dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.dp6);
        Resources resources2 = statusView.getResources();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resources2, "resources");
        statusView.setPadding(0, dimensionPixelSize, 0, resources2.getDimensionPixelSize(R.dimen.dp6));
        this.statusView = statusView;
        this.setOrientation(1);
        TextView header = new TextView(activity);
        header.setText(R.string.file_transfer_status);
        header.setTextColor(header.getResources().getColor(R.color.selvivia_text_primary));
        header.setTextSize(0, header.getResources().getDimension(R.dimen.sp16));
        Resources resources3 = header.getResources();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resources3, "resources");
        int dimensionPixelSize2 = resources3.getDimensionPixelSize(R.dimen.dp6);
        Resources resources4 = header.getResources();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resources4, "resources");
        header.setPadding(0, dimensionPixelSize2, 0, resources4.getDimensionPixelSize(R.dimen.dp6));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the children go header, placeholder, then
        // list.
        this.addView(header, new LinearLayout.LayoutParams(-1, -2));
        this.addView(statusView, new LinearLayout.LayoutParams(-1, -2));
        this.addView(listLayout, new LinearLayout.LayoutParams(-1, -2));
        // The verified branch uses a content-wide ExpandingButton with a dp16 top margin.
        // Otherwise a full-width TextIconButton with dp8 top and side margins is used. Each gets a
        // ClearRowsListener with a different second argument.
        boolean verified = CastFeature.verified;
        Integer background = R.drawable.dst_gradient_bg;
        Button clearButton = verified ? new ExpandingButton(activity, 0, false, 0, background, false, 222)
                : new TextIconButton(activity, R.string.clear_transfer_records, Integer.valueOf(R.drawable.ic_delete),
                background);
        this.clearRecords = clearButton;
        // 8 is View.GONE; updateTransfer later sets it to 0, View.VISIBLE.
        clearButton.setVisibility(8);
        if (verified) {
            // The cast matches the branch that built clearButton above, so it cannot fail.
            ExpandingButton expanding = (ExpandingButton) clearButton;
            expanding.setText(R.string.clear_transfer_records);
            expanding.setOnClickListener(new ClearRowsListener(this, 0));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            Resources resources5 = this.getResources();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resources5, "resources");
            layoutParams.topMargin = resources5.getDimensionPixelSize(R.dimen.dp16);
            this.addView(expanding, layoutParams);
        } else {
            TextIconButton iconButton = (TextIconButton) clearButton;
            iconButton.setOnClickListener(new ClearRowsListener(this, 1));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            Resources resources6 = this.getResources();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resources6, "resources");
            layoutParams.topMargin = resources6.getDimensionPixelSize(R.dimen.dp8);
            Resources resources7 = this.getResources();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resources7, "resources");
            layoutParams.setMarginEnd(resources7.getDimensionPixelSize(R.dimen.dp8));
            Resources resources8 = this.getResources();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resources8, "resources");
            layoutParams.setMarginStart(resources8.getDimensionPixelSize(R.dimen.dp8));
            this.addView(iconButton, layoutParams);
        }
    }

    /// Adds or refreshes the row of one transfer from its reported state.
    public final void updateTransfer(JSONObject state) {
        // Any exception, such as a JSONException for a missing key, is rethrown unchanged.
        // transferId is read before anything changes, but state is read only after a new row
        // exists, so a missing state leaves a bare row behind.
        try {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "state");
            String id = state.getString("transferId");
            if (dismissedIds.contains(id)) {
                return;
            }
            // Runs on every accepted update, not only the first.
            statusView.setVisibility(8);
            clearRecords.setVisibility(0);
            LinkedHashMap<String, Row> rows = this.rows;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(id, "id");
            Row row = rows.get(id);
            Activity activity = this.activity;
            // The first update for an id builds the row. A non-clickable label and a delete button
            // sit side by side in a header, with a progress bar of max 1000 under it. The whole
            // row is added to listLayout with a dp12 top margin.
            if (row == null) {
                ExpandingButton button = new ExpandingButton(activity, 0, false, R.dimen.dp10, null, false, 246);
                // 8388627 is Gravity.START | Gravity.CENTER_VERTICAL.
                button.setGravity(8388627);
                button.setMaxLines(4);
                button.setFocusable(false);
                button.setClickable(false);
                TransferProgressBar progress = new TransferProgressBar(activity);
                progress.setMax(1000);
                LinearLayout container = new LinearLayout(activity);
                container.setOrientation(1);
                LinearLayout header = new LinearLayout(activity);
                // 16 is Gravity.CENTER_VERTICAL.
                header.setGravity(16);
                // Width 0 with weight 1 gives the label all the width left beside the fixed dp32
                // delete button.
                header.addView(button, new LinearLayout.LayoutParams(0, -2, 1.0F));
                IconButton deleteButton = new IconButton(activity);
                deleteButton.setImageResource(R.drawable.ic_cancel);
                WeakHashMap<TextView, DialogFactory.ViewTag> bindings = DialogFactory.viewTags;
                Resources resources = deleteButton.getResources();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resources, "resources");
                int padding = resources.getDimensionPixelSize(R.dimen.dp6);
                deleteButton.setPadding(padding, padding, padding, padding);
                // The listener receives this view, the transfer id and the row's container.
                deleteButton.setOnClickListener(new RowClickListener(this, id, container));
                Resources resources1 = getResources();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resources1, "resources");
                int width = resources1.getDimensionPixelSize(R.dimen.dp32);
                Resources resources2 = getResources();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resources2, "resources");
                int height = resources2.getDimensionPixelSize(R.dimen.dp32);
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(width, height);
                Resources resources3 = getResources();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resources3, "resources");
                params.setMarginStart(resources3.getDimensionPixelSize(R.dimen.dp6));
                header.addView(deleteButton, params);
                container.addView(header, new LinearLayout.LayoutParams(-1, -2));
                Resources resources4 = getResources();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resources4, "resources");
                int progressHeight = resources4.getDimensionPixelSize(R.dimen.dp12);
                container.addView(progress, new LinearLayout.LayoutParams(-1, progressHeight));
                ViewGroup listLayout = this.listLayout;
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                Resources resources5 = getResources();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resources5, "resources");
                rowParams.topMargin = resources5.getDimensionPixelSize(R.dimen.dp12);
                listLayout.addView(container, rowParams);
                Row created = new Row(button, progress, deleteButton);
                rows.put(id, created);
                row = created;
            }
            // optLong yields 0 for a missing key, and negative counts are clamped to 0 as well.
            long received = state.optLong("received");
            if (received < 0L) {
                received = 0L;
            }
            long size = state.optLong("size");
            if (size < 0L) {
                size = 0L;
            }
            // Any status other than complete, saving or failed, including an unknown one, is shown
            // as receiving.
            String status = state.getString("state");
            int statusText;
            if ("complete".equals(status)) {
                statusText = R.string.file_received;
            } else if ("saving".equals(status)) {
                statusText = R.string.file_saving;
            } else if ("failed".equals(status)) {
                statusText = R.string.file_failed;
            } else {
                statusText = R.string.file_receiving;
            }
            double speed = state.optDouble("speed", 0.0);
            // A NaN, infinite or negative speed shows as 0 B/s; the long cast drops fractions.
            long speedBytes = !Double.isInfinite(speed) && !Double.isNaN(speed) && speed >= 0.0 ? (long) speed : 0L;
            String text = state.optString("name") + "\n" + Formatter.formatFileSize(activity, received) + " / "
                    + Formatter.formatFileSize(activity, size) + " \u00b7 "
                    + Formatter.formatFileSize(activity, speedBytes) + "/s \u00b7 " + activity.getString(statusText);
            row.button.setText(text);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(status, "status");
            ExpandingButton button = row.button;
            Pair<Integer, Integer> icon;
            // Only complete and failed get an icon and tint; every other state passes null for
            // both to setIcon.
            if (kotlin.jvm.internal.Intrinsics.areEqual(status, "complete")) {
                icon = new Pair<>(R.drawable.ic_transfer_success, R.color.selvivia_transfer_success);
            } else if (kotlin.jvm.internal.Intrinsics.areEqual(status, "failed")) {
                icon = new Pair<>(R.drawable.ic_transfer_failed, R.color.selvivia_transfer_failed);
            } else {
                icon = null;
            }
            ColorStateList tint;
            if (icon != null) {
                // second holds the color resource and first the drawable, as built above.
                int color = icon.getSecond();
                tint = ColorStateList.valueOf(button.getResources().getColor(color));
            } else {
                tint = null;
            }
            WeakHashMap<TextView, DialogFactory.ViewTag> bindings = DialogFactory.viewTags;
            DialogFactory.setIcon(button, icon != null ? icon.getFirst() : null, 0, R.dimen.dp8, 0, tint, 20);
            // Progress is per mille: complete is always 1000 and an unknown size gives 0;
            // otherwise the ratio is capped at 1000. Example: 300 of 1200 bytes gives 250, and
            // 1500 of 1000 gives 1000.
            int progress = kotlin.jvm.internal.Intrinsics.areEqual(status, "complete") ? 1000
                    : size == 0L ? 0 : kotlin.ranges.RangesKt.coerceAtMost((int) ((double) received / size * 1000), 1000);
            row.progress.setProgress(progress);
            // optString gives an empty string for a missing uri, so only a complete transfer with
            // a non-empty uri becomes openable.
            String uri = state.optString("uri");
            boolean openable;
            if (kotlin.jvm.internal.Intrinsics.areEqual(status, "complete")) {
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(uri, "uri");
                openable = uri.length() > 0;
            } else {
                openable = false;
            }
            // A null listener, with focus and click off, removes an earlier open action if the row
            // is no longer openable.
            button.setOnClickListener(openable ? new RowClickListener(uri, this, state) : null);
            button.setFocusable(openable);
            button.setClickable(openable);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /// Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets any throwable leave unchanged; the return type only allows throw
        // rethrow(...).
        throw (T) thrown;
    }

    /// One transfer's row: its label button, progress bar and delete button.
    public static final class Row {
        public final ExpandingButton button;
        public final TransferProgressBar progress;
        public final View deleteButton;

        public Row(ExpandingButton button, TransferProgressBar progress, IconButton deleteButton) {
            this.button = button;
            this.progress = progress;
            this.deleteButton = deleteButton;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Row)) {
                return false;
            }
            Row other = (Row) o;
            if (!kotlin.jvm.internal.Intrinsics.areEqual(button, other.button)) {
                return false;
            }
            if (!kotlin.jvm.internal.Intrinsics.areEqual(progress, other.progress)) {
                return false;
            }
            if (!kotlin.jvm.internal.Intrinsics.areEqual(deleteButton, other.deleteButton)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // Consistent with equals. Example: view hashes a, b and c give (a*31 + b)*31 + c.
            int result = button.hashCode() * 31;
            int result1 = (progress.hashCode() + result) * 31;
            return deleteButton.hashCode() + result1;
        }

        @Override
        public final String toString() {
            return "Row(button=" + button + ", progress=" + progress + ", deleteButton=" + deleteButton + ")";
        }
    }

}
