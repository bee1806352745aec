/*
 * Checks the start-up routes through StartApp.launch, which follows each activity start and
 * returns the controllers in order. Helpers search a view tree depth-first by text or by type, and
 * tvHub asserts the TV hub's content so that other tests can reuse it. Further tests switch to TV
 * mode from the portrait hub's menu and check that the splash countdown survives saving and
 * restoring its state.
 */
package com.selvivia.dst;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start routes a TV to the splash and then the TV hub, a phone to the portrait hub. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Maps the controllers to their activity classes in start order, so a whole route compares as
     * one list.
     */
    static List<Class<?>> screens(List<ActivityController<? extends Activity>> started) {
        List<Class<?>> types = new ArrayList<>();
        for (ActivityController<? extends Activity> c : started) types.add(c.get().getClass());
        return types;
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    public void tvStartShowsSplashThenTvHub() throws Exception {
        List<ActivityController<? extends Activity>> started = StartApp.launch(true);
        try {
            tvHub(started);
        } finally {
            StartApp.close(started);
        }
    }

    static void tvHub(List<ActivityController<? extends Activity>> started) {
        assertEquals(List.of(StartActivity.class, LandscapeSplashActivity.class, LandscapeMainActivity.class), screens(started));
        // The launcher activity must have finished itself after handing over to the splash.
        assertTrue(started.get(0).get().isFinishing());
        // The hub shows the first four characters of the device id, as senders see it, and its tab
        // row runs from the devices tab to the send-files tab.
        LandscapeMainActivity hub = (LandscapeMainActivity) started.get(2).get();
        // The id must already be stored when the hub shows; substring(0, 4) fails on a missing or
        // shorter id.
        String id = hub.getSharedPreferences("device", 0).getString("id", null);
        assertNotNull(find(hub.getWindow().getDecorView(), hub.getString(R.string.device_id_label, id.substring(0, 4).toUpperCase(java.util.Locale.ROOT))));
        View devices = find(hub.getWindow().getDecorView(), hub.getString(R.string.tab_devices));
        // The tab row is taken as the parent of the devices label, so both tabs must sit directly
        // in that one ViewGroup.
        ViewGroup tabs = (ViewGroup) devices.getParent();
        assertEquals(0, tabs.indexOfChild(devices));
        assertTrue(devices.isSelected());
        assertEquals(tabs.getChildCount() - 1, tabs.indexOfChild(find(tabs, hub.getString(R.string.send_files))));
    }

    /**
     * Walks depth-first, children in index order, and returns the first TextView whose text equals
     * the given string, or null. contentEquals compares styled text by its characters.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void phoneStartShowsPortraitHub() throws Exception {
        List<ActivityController<? extends Activity>> started = StartApp.launch(false);
        assertEquals(List.of(StartActivity.class, PortraitMainActivity.class), screens(started));
        // The portrait hub's menu must already be enabled once launch returns.
        assertTrue(((PortraitMainActivity) started.get(1).get()).isMenuEnabled());
        // The notification permission is asked over the hub, not over the start screen.
        assertNull(shadowOf(started.get(0).get()).getLastRequestedPermission());
        assertArrayEquals(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(started.get(1).get()).getLastRequestedPermission().requestedPermissions);
        StartApp.close(started);
    }

    @Test @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void portraitMenuSwitchesToTvMode() throws Exception {
        List<ActivityController<? extends Activity>> started = StartApp.launch(false);
        PortraitMainActivity hub = (PortraitMainActivity) started.get(1).get();
        View menuButton = findType(hub.getWindow().getDecorView(), app.ui.ToolbarButton.class);
        assertTrue(menuButton.isEnabled());
        menuButton.performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The second entry, index 1, must be the enter-TV-mode item.
        assertEquals(hub.getString(R.string.enter_tv_mode), menu.getMenu().getItem(1).getTitle().toString());
        // As a tap on the item: its own click listener runs.
        android.view.MenuItem tvMode = menu.getMenu().getItem(1);
        // Called reflectively because invoke is not part of the MenuItem interface; the test
        // requires it to return true.
        assertEquals(Boolean.TRUE, tvMode.getClass().getMethod("invoke").invoke(tvMode));
        Intent splash = null;
        // Polls up to 50 times, each passing 100 ms of main-looper time, so the splash start may
        // take up to about 5 s of simulated time.
        for (int i = 0; i < 50 && splash == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            splash = shadowOf(hub).getNextStartedActivity();
        }
        assertEquals(LandscapeSplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(hub.isFinishing());
        StartApp.close(started);
    }

    /**
     * The same depth-first walk as find, matching the first view that is an instance of the given
     * class, subclasses included.
     */
    static View findType(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    public void splashCountdownKeepsTheTimeLeftAcrossRecreation() {
        ActivityController<LandscapeSplashActivity> splash = Robolectric.buildActivity(LandscapeSplashActivity.class).setup();
        // Lets 1200 ms of the countdown pass before the state is saved.
        shadowOf(Looper.getMainLooper()).idleFor(1200, TimeUnit.MILLISECONDS);
        Bundle state = new Bundle();
        splash.pause().saveInstanceState(state).stop().destroy();
        long left = state.getLong("remaining");
        // The saved remaining time must be above 1700 and at most 1800, leaving room for looper
        // time beyond the 1200 ms idled.
        assertTrue(String.valueOf(left), left > 1700 && left <= 1800);
        ActivityController<LandscapeSplashActivity> again = Robolectric.buildActivity(LandscapeSplashActivity.class).setup(state);
        // Worked example: with 1800 left, 1700 ms pass with no start, then 200 ms more reach 1900,
        // past the deadline, so the hub must start. A restored splash that counted down from its
        // full time instead of the saved value would not start it by then.
        shadowOf(Looper.getMainLooper()).idleFor(left - 100, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(again.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals(LandscapeMainActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
