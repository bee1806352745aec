/*
 * Click handler for rows in TransfersView, with two behaviours chosen by the constructor used. The
 * first constructor (kind 0) dismisses one row. It records the id in dismissedIds, removes the row
 * from the map and the layout, and toggles the status view and clear-records control by whether
 * any rows remain. When CastFeature.verified is set, it also moves focus to the delete button of
 * the row now sitting at the removed position. The second constructor (kind 1) opens a file URI in
 * another app with read permission, and shows a toast if that fails.
 */
package app.airplay;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvivia.dst.R;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import app.transfer.CastFeature;
import kotlin.jvm.internal.Intrinsics;

public final class RowClickListener implements View.OnClickListener {
    public final int kind;
    public final TransfersView owner;
    /**
     * Holds the row id for kind 0 and the file URI string for kind 1.
     */
    public final String value;
    /**
     * Holds the row's LinearLayout for kind 0 and the transfer's JSON state for kind 1; onClick
     * casts it according to kind.
     */
    public final Object payload;

    public RowClickListener(TransfersView view, String key, LinearLayout viewGroup) {
        this.kind = 0;
        this.owner = view;
        this.value = key;
        this.payload = viewGroup;
    }

    public RowClickListener(String uri, TransfersView view, JSONObject state) {
        this.kind = 1;
        this.value = uri;
        this.owner = view;
        this.payload = state;
    }

    @Override
    public final void onClick(View v) {
        int i = this.kind;
        Object emptyList = this.payload;
        String value = this.value;
        TransfersView owner = this.owner;
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(owner, "this$0");
                Intrinsics.checkNotNullParameter(emptyList, "$container");
                Set keySet = owner.rows.keySet();
                Intrinsics.checkNotNullExpressionValue(keySet, "rows.keys");
                // The position is taken before removal. LinkedHashMap keeps insertion order, so
                // the index matches the displayed order; it is -1 if the id is absent.
                int indexToRemove = CollectionsKt.indexOf(keySet, value);
                Set set = owner.dismissedIds;
                Intrinsics.checkNotNullExpressionValue(value, "id");
                set.add(value);
                owner.rows.remove(value);
                owner.listLayout.removeView((LinearLayout) emptyList);
                // With no rows left, the status view shows and the clear control hides; otherwise
                // it is the other way round.
                owner.statusView.setVisibility(owner.rows.isEmpty() ? 0 : 8);
                View rowView = owner.clearRecords;
                if (rowView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("clearRecords");
                    throw null;
                }
                rowView.setVisibility(owner.rows.isEmpty() ? 8 : 0);
                if (CastFeature.verified) {
                    Collection rowList = owner.rows.values();
                    Intrinsics.checkNotNullExpressionValue(rowList, "rows.values");
                    List targetList = CollectionsKt.toList(rowList);
                    int targetIndex = owner.rows.size() - 1;
                    // Example: removing the third of three rows gives index 2, but only index 1
                    // remains, so focus moves to the new last row. Removing the first keeps index
                    // 0, which is the old second row. With no rows left, targetIndex is -1 and
                    // next becomes null.
                    int indexToRemove2 = indexToRemove > targetIndex ? targetIndex : indexToRemove;
                    TransfersView.Row next = (indexToRemove2 < 0 || indexToRemove2 > CollectionsKt.getLastIndex(targetList)) ? null : (TransfersView.Row) targetList.get(indexToRemove2);
                    if (next != null) {
                        View deleteButton = next.deleteButton;
                        if (deleteButton != null) {
                            deleteButton.requestFocus();
                            return;
                        }
                        return;
                    }
                    return;
                }
                break;
            default:
                Intrinsics.checkNotNullParameter(owner, "this$0");
                Activity activity = owner.activity;
                JSONObject state = (JSONObject) emptyList;
                Intrinsics.checkNotNullParameter(state, "$state");
                try {
                    Uri parse = Uri.parse(value);
                    Intent intent = new Intent("android.intent.action.VIEW");
                    // Falls back to application/octet-stream when the state has no mimeType.
                    intent.setDataAndType(parse, state.optString("mimeType", "application/octet-stream"));
                    // The ClipData holding the URI, together with flag 1
                    // (FLAG_GRANT_READ_URI_PERMISSION), lets the receiving app read a content URI
                    // it could not otherwise open.
                    intent.setClipData(ClipData.newRawUri("", parse));
                    intent.addFlags(1);
                    activity.startActivity(intent);
                    return;
                } catch (Exception unused) {
                    Toast.makeText(activity, R.string.file_open_failed, 0).show();
                    return;
                }
        }
    }
}
