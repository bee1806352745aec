/*
 * Click listener for one tab of the landscape screen. It captures the tab index along with the
 * views a tab switch touches: the device and file scroll cards, the identity button, the cast
 * guide, the list of all tabs and the guide titles. On each tap it null-checks them and hands
 * everything to the static LandscapeMainActivity.selectTab, which does the work.
 */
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
     * The parameter order differs both from the field order and from selectTab's order, so callers
     * must follow this signature. allTabs must be an ArrayList here even though it is stored as a
     * List.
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
        int which = this.which;
        int screenId = LandscapeMainActivity.SCREEN_ID;
        LandscapeMainActivity activity = this.activity;
        // Each check names the captured variable it guards and throws before selectTab if that
        // reference is null.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
        List allTabs = this.allTabs;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(allTabs, "$allTabs");
        ScrollView deviceCard = this.deviceCard;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(deviceCard, "$deviceCard");
        ScrollView fileCard = this.fileCard;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fileCard, "$fileCard");
        List guideTitles = this.guideTitles;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(guideTitles, "$guideTitles");
        CastGuideView guide = this.guide;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(guide, "$guide");
        ExpandingButton identity = this.identity;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(identity, "$identity");
        // The arguments are reordered here to match selectTab's own signature.
        LandscapeMainActivity.selectTab(which, deviceCard, fileCard, identity, guide, activity, allTabs, guideTitles);
    }
}
