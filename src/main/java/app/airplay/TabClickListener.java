package app.airplay;

import android.view.View;
import android.widget.ScrollView;

import com.selvivia.dst.LandscapeMainActivity;

import java.util.ArrayList;
import java.util.List;

import app.ui.ExpandingButton;

/// Handles a tap on a tab of the landscape screen. The `which` param picks the tab.
public final class TabClickListener implements View.OnClickListener {
    public final LandscapeMainActivity activity;
    public final int which;
    public final List allTabs;
    public final ScrollView deviceCard;
    public final ScrollView fileCard;
    public final List guideTitles;
    public final CastGuideView guide;
    public final ExpandingButton identity;

    /**
     * Arguments come in the same order selectTab takes them, so each field is passed straight
     * through in onClick.
     */
    public TabClickListener(int which, ScrollView deviceCard, ScrollView fileCard,
                            ExpandingButton identity, CastGuideView guide,
                            LandscapeMainActivity activity, ArrayList allTabs,
                            List guideTitles) {
        this.activity = activity;
        this.which = which;
        this.allTabs = allTabs;
        this.deviceCard = deviceCard;
        this.fileCard = fileCard;
        this.guideTitles = guideTitles;
        this.guide = guide;
        this.identity = identity;
    }

    @Override
    public final void onClick(View view) {
        // which picks the tab to select. It is the only value this listener adds to what the
        // screen already holds.
        int which = this.which;
        int screenId = LandscapeMainActivity.SCREEN_ID;
        LandscapeMainActivity activity = this.activity;
        f4.Intrinsics.e(activity, "this$0");
        List allTabs = this.allTabs;
        f4.Intrinsics.e(allTabs, "$allTabs");
        ScrollView deviceCard = this.deviceCard;
        f4.Intrinsics.e(deviceCard, "$deviceCard");
        ScrollView fileCard = this.fileCard;
        f4.Intrinsics.e(fileCard, "$fileCard");
        List guideTitles = this.guideTitles;
        f4.Intrinsics.e(guideTitles, "$guideTitles");
        CastGuideView guide = this.guide;
        f4.Intrinsics.e(guide, "$guide");
        ExpandingButton identity = this.identity;
        f4.Intrinsics.e(identity, "$identity");
        // Tab switching lives entirely in selectTab. This listener keeps no state beyond the
        // captured cards, guide, identity button and lists.
        LandscapeMainActivity.selectTab(which, deviceCard, fileCard, identity, guide, activity, allTabs, guideTitles);
    }
}
