/*
 * Click handler that clears every row from a TransfersView in one step. It copies all current row
 * keys into the view's dismissedIds set, empties the row map and the list layout, shows the status
 * view and hides the clear-records control. Both switch branches run the same steps, so the kind
 * passed to the constructor does not change the result.
 */
package app.airplay;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class ClearRowsListener implements View.OnClickListener {
    /**
     * Selects the switch branch in onClick; zero and every other value do identical work.
     */
    public final int kind;
    public final TransfersView owner;

    public ClearRowsListener(TransfersView view, int i) {
        this.kind = i;
        this.owner = view;
    }

    @Override
    public final void onClick(View v) {
        int i = this.kind;
        TransfersView transferListView = this.owner;
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(transferListView, "this$0");
                Set set = transferListView.dismissedIds;
                LinkedHashMap linkedHashMap = transferListView.rows;
                // keySet is a live view of the LinkedHashMap, so the keys must be copied into
                // dismissedIds before rows.clear() runs, or the copied set would be empty.
                Set keySet = linkedHashMap.keySet();
                Intrinsics.checkNotNullExpressionValue(keySet, "rows.keys");
                set.addAll(keySet);
                linkedHashMap.clear();
                transferListView.listLayout.removeAllViews();
                // Visibility 0 is View.VISIBLE and 8 is View.GONE, so once the list is empty the
                // status view appears and the clear control disappears.
                transferListView.statusView.setVisibility(0);
                View view = transferListView.clearRecords;
                // clearRecords is a late-initialised property; if it is still null this raises
                // Kotlin's uninitialized-property exception instead of hiding anything.
                if (view != null) {
                    view.setVisibility(8);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("clearRecords");
                    throw null;
                }
            default:
                Intrinsics.checkNotNullParameter(transferListView, "this$0");
                Set dismissedIds = transferListView.dismissedIds;
                LinkedHashMap rows = transferListView.rows;
                Set keySet2 = rows.keySet();
                Intrinsics.checkNotNullExpressionValue(keySet2, "rows.keys");
                dismissedIds.addAll(keySet2);
                rows.clear();
                transferListView.listLayout.removeAllViews();
                transferListView.statusView.setVisibility(0);
                View rowView = transferListView.clearRecords;
                if (rowView != null) {
                    rowView.setVisibility(8);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("clearRecords");
                    throw null;
                }
        }
    }
}
