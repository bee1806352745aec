/*
 * Robolectric test of how the phone hub handles a LOAD command from a paired sender. It starts the
 * launcher and then the portrait hub, and has the core client play a sender that connects. It
 * accepts the pairing prompt and then feeds command packets through command(). It checks the hub's
 * views and the playback state the core records for the sender. Every wait goes through waitFor(),
 * which runs the main looper while the core and the hub's background work move on. The order is
 * fixed: the launcher first, then the hub, then pairing, and only then commands.
 */
package app.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.selvivia.dst.PortraitMainActivity;
import com.selvivia.dst.StartActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import app.core.CoreClient;

/** What the paired sender plays on the phone hub: LOAD opens the inline player and its state goes back. */
@RunWith(RobolectricTestRunner.class)
public class SenderLoadTest {
    private ActivityController<PortraitMainActivity> controller;

    @After
    public void stopHub() {
        // Takes the hub through its closing lifecycle so that no activity from this test is left
        // running for the next one.
        controller.pause().stop().destroy();
    }

    @Test
    public void loadOpensThePlayerAndItsStateGoesBack() throws Exception {
        // The launcher is set up first because it seeds the device identity the hub starts with.
        Robolectric.buildActivity(StartActivity.class).setup();
        controller = Robolectric.buildActivity(PortraitMainActivity.class).setup();
        PortraitMainActivity hub = controller.get();
        // coreClient is set after setup returns, so the test polls for it instead of reading it
        // straight away.
        waitFor(() -> hub.coreClient != null);
        CoreClient core = hub.coreClient;
        // Plays a sender connecting with peer id "peer-a", name "Phone A" and a loopback address;
        // the hub answers with a pairing prompt.
        core.senderConnect("peer-a", "Phone A", "127.0.0.1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Commands are sent only once the peer is attached and a first state has arrived, so the
        // LOAD lands on a live session.
        waitFor(() -> "peer-a".equals(hub.attachedPeerId) && hub.lastState != null);

        // Port 9 on loopback serves nothing, so the player can never finish loading this URL.
        command(core, "r1", "LOAD", new JSONObject().put("playId", "p1").put("mediaId", "m1")
                .put("url", "http://127.0.0.1:9/clip.mp4").put("mimeType", "video/mp4").put("name", "Clip"));
        // currentPlayId is set when the hub takes the LOAD, which marks that the command was
        // handled.
        waitFor(() -> "p1".equals(hub.currentPlayId));
        // The inline player's holder is shown and the transfer list is hidden, so the player takes
        // that place on screen.
        assertEquals(View.VISIBLE, hub.holder.getVisibility());
        assertEquals(View.GONE, hub.transfers.getVisibility());
        assertEquals("http://127.0.0.1:9/clip.mp4", hub.player.currentItem.url);

        // The player's states go back to the sender under the LOAD's ids (nothing serves the URL here).
        waitFor(() -> core.lastPlayback() != null && "p1".equals(core.lastPlayback().optString("playId")));
        // The reported playback carries the LOAD's mediaId as well as its playId.
        assertEquals("m1", core.lastPlayback().getString("mediaId"));
        // Because the URL cannot be fetched, the state is either still loading or already error,
        // depending on timing.
        assertTrue(core.lastPlayback().getString("state").matches("loading|error"));

        // A LOAD with a bad type is refused and leaves the player as it is.
        command(core, "r2", "LOAD", new JSONObject().put("playId", "p2").put("mediaId", "m2")
                .put("url", "http://127.0.0.1:9/a.txt").put("mimeType", "text/plain"));
        // A refused LOAD changes nothing the test could wait on, so it runs the looper, sleeps 300
        // ms and runs it again before checking.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The earlier play id "p1" stays current, so the text/plain LOAD did not replace it.
        assertEquals("p1", hub.currentPlayId);
    }

    /** The sender sends one command packet on its session. */
    private static void command(CoreClient core, String requestId, String type, JSONObject payload) throws Exception {
        // Wraps the packet, which holds requestId, type and payload, in a message of kind
        // "command", as a sender would send it.
        core.senderMessage(new JSONObject().put("kind", "command")
                .put("packet", new JSONObject().put("requestId", requestId).put("type", type).put("payload", payload)));
    }

    /**
     * Polls the condition about every 20 ms and fails the test after 10 s.
     */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is still false, so a condition that
            // holds on the last poll still passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Running the main looper delivers callbacks that background threads have posted; the
            // sleep gives those threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure, so callers need not declare
                // InterruptedException.
                throw new AssertionError(e);
            }
        }
    }
}
