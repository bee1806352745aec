/*
 * Robolectric tests of the hub started the way the app starts it. The launcher seeds the device
 * identity, then the portrait hub boots the core, registers its service with NSD and answers UDP
 * probes. The core client plays a sender that connects, which brings up a pairing prompt; the
 * tests then check the result through the hub's fields, its preferences and core requests such as
 * transport.peers and session.status. Rename and forget are driven through the hub's views and
 * dialogs. Every wait runs the main looper through waitFor(), because the core and the hub's
 * worker post their results to it.
 */
package app.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvivia.dst.PortraitMainActivity;
import com.selvivia.dst.StartActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import app.core.CoreClient;

/** The hub as the app starts it: core bootstrap, NSD advertising, UDP probe, pairing, rename, forget. */
@RunWith(RobolectricTestRunner.class)
public class HubLinkTest {
    private ActivityController<PortraitMainActivity> controller;
    private PortraitMainActivity hub;
    private CoreClient core;

    @Before
    public void startHub() {
        // The launcher seeds the device identity, then the phone hub starts.
        Robolectric.buildActivity(StartActivity.class).setup();
        controller = Robolectric.buildActivity(PortraitMainActivity.class).setup();
        hub = controller.get();
        // The NSD registration listener appears only after the session and its channel are set up,
        // so waiting for it means advertising has started.
        waitFor(() -> hub.session != null && hub.session.channel != null && hub.session.channel.registrationListener != null);
        // Read only after the wait, once the core client has been set.
        core = hub.coreClient;
    }

    @After
    public void stopHub() {
        // Takes the hub through its closing lifecycle so that its advertising and core session do
        // not carry over into the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void coreStartsAdvertisesOverNsdAndAnswersProbes() throws Exception {
        // The status text begins with "Core ready" once the core has started.
        assertTrue(hub.coreStatus.getText().toString().startsWith("Core ready"));
        NsdManager nsd = hub.getSystemService(NsdManager.class);
        // The service info is looked up through the listener the hub registered with, which is the
        // advertisement the hub actually made.
        NsdServiceInfo info = shadowOf(nsd).getRegisteredServiceInfo(hub.session.channel.registrationListener);
        // The advertised id must match the one the launcher stored in the "device" preferences.
        String id = devicePrefs().getString("id", null);
        assertTrue(info.getServiceType().startsWith("_selvivia._tcp"));
        assertEquals(CoreClient.PORT, info.getPort());
        assertEquals(id, attribute(info, "id"));
        assertEquals("dst", attribute(info, "role"));
        assertEquals("Selvivia_" + devicePrefs().getString("nameSuffix", null), attribute(info, "name"));
        // The UDP probe port is published only as a TXT attribute, so the test reads it from
        // there.
        int probePort = Integer.parseInt(attribute(info, "probe"));

        // A 32-character lowercase hex nonce, which is the only form the probe accepts.
        String nonce = "0123456789abcdef0123456789abcdef";
        // For example, the request "RP1 0123…cdef" must be answered with "RP1 ", the device id,
        // the core port and the same nonce, each separated by one space.
        assertEquals("RP1 " + id + " " + CoreClient.PORT + " " + nonce, probe(probePort, "RP1 " + nonce, 2000));
        // Anything but "RP1 " and 32 lowercase hex characters gets no answer.
        assertEquals(null, probe(probePort, "RP1 " + nonce.toUpperCase(), 300));
    }

    @Test
    public void acceptedPairingConfirmsTheSender() throws Exception {
        AlertDialog prompt = pairingPrompt("peer-a", "Phone A");
        // The prompt names the sender, so the user sees which device is asking to pair.
        assertTrue(shadowOf(prompt).getMessage().toString().contains("Phone A"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> "peer-a".equals(hub.attachedPeerId));
        // After acceptance, the core's transport.peers lists the peer id first.
        assertEquals("peer-a", core.request("transport.peers").getJSONArray("data").getString(0));
        JSONObject status = core.request("session.status").getJSONObject("data");
        assertTrue(status.getBoolean("attached"));
        // The sender's display name is saved under its peer id in "paired_device_names".
        assertEquals("Phone A", hub.getSharedPreferences("paired_device_names", 0).getString("peer-a", null));
        assertTrue(hub.connectionStatus.getText().toString().contains("Phone A"));
        // Clicking a dialog button dismisses the prompt.
        assertFalse(prompt.isShowing());
    }

    @Test
    public void declinedPairingRefusesTheSender() throws Exception {
        AlertDialog prompt = pairingPrompt("peer-b", "Phone B");
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The refusal comes back from the core as the pairing link's disconnect.
        waitFor(() -> hub.session.pendingConnectionId.isEmpty());
        // After a refusal the core lists no peers and reports no attached session, and the hub has
        // no attached peer.
        assertEquals(0, core.request("transport.peers").getJSONArray("data").length());
        assertFalse(core.request("session.status").getJSONObject("data").getBoolean("attached"));
        assertEquals(null, hub.attachedPeerId);
        assertFalse(prompt.isShowing());
    }

    @Test
    public void renameSavesAdvertisesAndTellsTheCoreButRejectsAnEmptyName() throws Exception {
        AlertDialog dialog = openRenameDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class, null);
        // A name of only blanks must be refused: the dialog stays open and the field shows an
        // error.
        input.setText("   ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(input.getError());
        // The suffix is read here so the test can later confirm that "Den" really changed it.
        String suffix = devicePrefs().getString("nameSuffix", null);

        input.setText("Den");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename is applied in the background, so the test waits until the stored suffix
        // becomes "Den".
        waitFor(() -> "Den".equals(devicePrefs().getString("nameSuffix", null)));
        assertFalse(suffix.equals("Den"));
        // The core's device name is the app's display prefix joined to the new suffix.
        assertEquals("Selvivia_Den", core.deviceName());
        NsdManager nsd = hub.getSystemService(NsdManager.class);
        NsdServiceInfo info = shadowOf(nsd).getRegisteredServiceInfo(hub.session.channel.registrationListener);
        // The NSD advertisement is updated with the new name as well.
        assertEquals("Selvivia_Den", attribute(info, "name"));
    }

    @Test
    public void forgetRemovesThePairing() throws Exception {
        AlertDialog prompt = pairingPrompt("peer-a", "Phone A");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "peer-a".equals(hub.attachedPeerId));

        // Opens the list of paired devices through the button labelled with the manage_pairing
        // string.
        find(hub.getWindow().getDecorView(), Button.class, hub.getString(com.selvivia.dst.R.string.manage_pairing)).performClick();
        // Waits for a dialog other than the earlier pairing prompt, meaning the list has opened.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, list.getListView().getCount());
        // Calls the list's long-click listener directly on the first entry, with a null view; this
        // opens a confirmation dialog.
        list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), null, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Forgetting removes the saved name and then the peer from the core, so transport.peers
        // comes back empty.
        waitFor(() -> hub.getSharedPreferences("paired_device_names", 0).getString("peer-a", null) == null);
        JSONArray peers = core.request("transport.peers").getJSONArray("data");
        assertEquals(0, peers.length());
    }

    private AlertDialog pairingPrompt(String peerId, String name) throws Exception {
        // Has the core act as a sender connecting from loopback; the hub is expected to show a
        // pairing prompt.
        core.senderConnect(peerId, name, "127.0.0.1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog openRenameDialog() {
        String prefix = hub.getString(com.selvivia.dst.R.string.app_display_name) + "_";
        // The device name label is the view whose text begins with the app's display name and "_";
        // tapping it opens the rename dialog.
        find(hub.getWindow().getDecorView(), TextView.class, prefix).performClick();
        // Idling the main looper lets the dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private SharedPreferences devicePrefs() {
        return hub.getSharedPreferences("device", 0);
    }

    private static String attribute(NsdServiceInfo info, String key) {
        // NSD TXT attributes are raw bytes, so each is decoded as UTF-8.
        return new String(info.getAttributes().get(key), StandardCharsets.UTF_8);
    }

    private static String probe(int port, String request, int timeoutMs) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // The timeout bounds the wait for an answer; 2000 ms for a reply that is expected, 300
            // ms to show that none comes.
            socket.setSoTimeout(timeoutMs);
            byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, new InetSocketAddress("127.0.0.1", port)));
            // Any answer longer than 512 bytes would be cut off.
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            socket.receive(answer);
            return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
        } catch (SocketTimeoutException e) {
            // A timeout means the probe got no answer, which the caller reads as null.
            return null;
        }
    }

    /** The first view of type whose text starts with text (any text when null), depth first. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // When text is given, the view is cast to TextView, so only TextView types such as Button
        // or EditText can be searched by text.
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().startsWith(text))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Searches depth first and returns the first match, so the order of children
                // decides which view is found.
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper while the hub's worker and the core poll go on, until condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Gives each wait 10 s before the test fails with "timed out".
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Running the main looper delivers what the core and the worker have posted; the 20 ms
            // sleep lets them move on between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
