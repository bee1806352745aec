/*
 * Portrait main screen that reports its menu as enabled. Given an anchor view, it pops up two
 * entries, file manager and TV mode, whose clicks go to MenuClickListener with indices 0 and 1.
 */
package com.selvivia.dst;

import android.view.View;
import android.widget.PopupMenu;

import app.airplay.CastActivity;
import app.airplay.MenuClickListener;

/** Portrait main screen with a popup menu. */
public final class PortraitMainActivity extends CastActivity {
    public static final int NO_FLAG = 0;
    public final boolean portraitOnly = true;
    public boolean menuOpen;

    @Override public final boolean isMenuEnabled() { return portraitOnly; }

    @Override public final void onAnchor(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(R.string.file_manager).setOnMenuItemClickListener(new MenuClickListener(this, 0));
        menu.getMenu().add(R.string.enter_tv_mode).setOnMenuItemClickListener(new MenuClickListener(this, 1));
        menu.show();
    }
}
