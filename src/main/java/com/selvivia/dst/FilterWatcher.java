/*
 * Re-renders the cast guide whenever the name editor text changes, using the activity's selected
 * tab to pick which guide label to show; only onTextChanged does any work.
 */
package com.selvivia.dst;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.List;

import app.airplay.CastGuideView;

public final class FilterWatcher implements TextWatcher {
    public final CastGuideView $guide;
    public final List<Integer> $labelIds;
    public final LandscapeMainActivity $this_buildUi;

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    public FilterWatcher(List<Integer> list, LandscapeMainActivity landscapeMainActivity, CastGuideView castGuideView) {
        this.$labelIds = list;
        this.$this_buildUi = landscapeMainActivity;
        this.$guide = castGuideView;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        List<Integer> list = this.$labelIds;
        // selectedTab2 counts tab 0 as the device card, so tabs 1 to size map to labelIds[tab -
        // 1]; e.g. tab 2 shows labelIds[1], and any other tab leaves the guide untouched.
        if (1 <= this.$this_buildUi.selectedTab2 && this.$this_buildUi.selectedTab2 <= list.size()) {
            int selectedLabel = list.get(this.$this_buildUi.selectedTab2 - 1).intValue();
            CastGuideView castGuideView = this.$guide;
            String valueOf = String.valueOf(charSequence);
            castGuideView.showGuide(selectedLabel, valueOf);
        }
    }
}
