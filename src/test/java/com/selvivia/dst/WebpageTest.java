/*
 * Checks that an OPEN_URL message reaches WebpageActivity only through the URL filter. With the
 * builtin browser preference on, the TV hub accepts a web URL and starts WebpageActivity, which
 * loads it. A refused URL makes onMessage return false and starts nothing.
 */
package com.selvivia.dst;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** OPEN_URL from the sender opens the web page through the URL filter; a refused URL is not opened. */
@RunWith(RobolectricTestRunner.class)
public class WebpageTest {
    /**
     * Builds the sender message as JSON: type OPEN_URL, with the URL under payload.url.
     */
    static JSONObject openUrl(String url) throws Exception {
        return new JSONObject().put("type", "OPEN_URL").put("payload", new JSONObject().put("url", url));
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    public void openUrlOpensTheBuiltinBrowserAndARefusedUrlNothing() throws Exception {
        java.util.List<org.robolectric.android.controller.ActivityController<? extends Activity>> started = StartApp.launch(true);
        try {
            openUrl((LandscapeMainActivity) started.get(started.size() - 1).get());
        } finally {
            StartApp.close(started);
        }
    }

    static void openUrl(LandscapeMainActivity hub) throws Exception {
        // commit() writes synchronously, so the setting is in place before the message is handled.
        hub.getSharedPreferences("webpage", 0).edit().putBoolean("builtinBrowser", true).commit();

        assertTrue(hub.onMessage(openUrl("https://example.org/page")));
        Intent opened = shadowOf(hub).getNextStartedActivity();
        assertEquals(WebpageActivity.class.getName(), opened.getComponent().getClassName());
        // The hub's intent is replayed into a real WebpageActivity to check that the URL it
        // carries is the one loaded.
        WebpageActivity page = Robolectric.buildActivity(WebpageActivity.class, opened).setup().get();
        assertFalse(page.isFinishing());
        assertEquals("https://example.org/page", shadowOf(page.webView).getLastLoadedUrl());

        assertFalse(hub.onMessage(openUrl("javascript:alert(1)")));
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void aRefusedUrlClosesTheWebPage() {
        // The page is started directly, without the hub, so the activity's own check must refuse
        // the file URL and finish without loading anything.
        Intent intent = new Intent().putExtra("url", "file:///sdcard/secret.txt");
        WebpageActivity page = Robolectric.buildActivity(WebpageActivity.class, intent).setup().get();
        assertTrue(page.isFinishing());
        assertNull(shadowOf(page.webView).getLastLoadedUrl());
    }
}
