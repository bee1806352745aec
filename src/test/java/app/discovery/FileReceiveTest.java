package app.discovery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Button;

import com.selvivia.dst.PortraitMainActivity;
import com.selvivia.dst.R;
import com.selvivia.dst.StartActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.airplay.CastActivity;
import app.airplay.TransfersView;
import app.core.CoreClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The portrait hub, started as the app starts it: a sender offers a file
 * (FILE_OFFER), the core fetches it over HTTPS from the sender's server on loopback, ReceiveStorage
 * saves it, and its state goes back to the sender (fileStatus) and into the transfer list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class FileReceiveTest {
    private ActivityController<PortraitMainActivity> controller;
    private MockWebServer server;
    private HubActivityBase hub;
    private CoreClient core;

    @Before
    public void startApp() throws Exception {
        // The launcher seeds the device identity, then the phone hub starts.
        Robolectric.buildActivity(StartActivity.class).setup();
        controller = Robolectric.buildActivity(PortraitMainActivity.class).setup();
        hub = controller.get();
        waitFor(() -> hub.advertiser != null && hub.coreClient != null);
        core = hub.coreClient;
    }

    /**
     * A sender that serves its files over HTTPS with the certificate of its identity (whose
     * fingerprint the link reports) connects and is accepted on the pairing prompt.
     */
    private void connectSender() throws Exception {
        HeldCertificate identity = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(identity).build().sslSocketFactory(), false);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        StringBuilder fingerprint = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(identity.certificate().getEncoded())) {
            fingerprint.append(String.format("%02x", b));
        }
        core.senderConnect(fingerprint.toString(), "Phone", "127.0.0.1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> hub.lastState != null);
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        if (server != null) server.shutdown();
    }

    @Test
    public void offeredFileIsDownloadedSavedAndReported() throws Exception {
        connectSender();
        byte[] content = "a line the sender offers\n".repeat(4000).getBytes(StandardCharsets.UTF_8);
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
        // A file of that name is in Download already.
        ContentResolver resolver = hub.getContentResolver();
        ContentValues existing = new ContentValues();
        existing.put(MediaStore.MediaColumns.DISPLAY_NAME, "notes_report.txt");
        existing.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/");
        resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, existing);
        offer("r1", "t1", "notes/report.txt", content.length);
        JSONObject done = waitForStatus("t1", "complete");

        assertEquals("/files/t1?name=report", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertTrue(ack("r1"));
        assertEquals(content.length, done.getLong("received"));
        assertEquals("notes_report.txt", done.getString("name"));
        // The local location stays on the receiver.
        assertFalse(done.has("uri"));
        // The row shows the finished file, and a tap opens it.
        TransfersView.Row row = ((CastActivity) hub).transfers.rows.get("t1");
        assertTrue(row.button.getText().toString().startsWith("notes_report.txt\n"));
        assertEquals(1000, row.progress.getProgress());
        row.button.performClick();
        Intent open = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertSaved(resolver, open.getData(), "notes_report_1.txt", content);
    }

    /** The entry at uri is published (not pending) under name and holds content. */
    private static void assertSaved(ContentResolver resolver, Uri uri, String name, byte[] content) throws Exception {
        try (Cursor entry = resolver.query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(name, entry.getString(0));
            assertEquals(0, entry.getInt(1));
        }
        try (InputStream saved = resolver.openInputStream(uri)) {
            assertArrayEquals(content, saved.readAllBytes());
        }
    }

    @Test
    public void cancelStopsTheDownloadAndAnotherOfferWaitsForIt() throws Exception {
        connectSender();
        byte[] content = new byte[4 * 1024 * 1024];
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)).throttleBody(64 * 1024, 100, TimeUnit.MILLISECONDS));
        offer("r2", "t2", "movie.mp4", content.length);
        waitFor(() -> status("t2", "receiving") != null && status("t2", "receiving").optLong("received") > 0);
        // Only one offered transfer runs at a time.
        offer("r3", "t3", "other.mp4", 10);
        waitFor(() -> ack("r3") != null);
        assertFalse(ack("r3"));

        send("FILE_CANCEL", "r4", new JSONObject().put("transferId", "t2"));
        JSONObject failed = waitForStatus("t2", "failed");
        assertTrue(failed.getLong("received") < content.length);
        assertEquals("", hub.advertiser.activeTransferId);
        // The core stopped and dropped its partial copy.
        assertFalse(new File(hub.getFilesDir(), "file-incoming/t2.part").exists());
        try (Cursor downloads = hub.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, downloads.getCount());
        }
    }

    @Test
    public void anInterruptedReceiveIsCleanedAtTheNextStart() throws Exception {
        // A receive broke off and left the core's partial copy beside another file.
        File partial = new File(hub.getFilesDir(), "file-incoming/t9.part");
        File other = new File(partial.getParentFile(), "notes.txt");
        partial.getParentFile().mkdirs();
        assertTrue(partial.createNewFile() && other.createNewFile());

        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(PortraitMainActivity.class).setup();
        waitFor(() -> !partial.exists());
        assertTrue(other.exists());
    }

    /** The folder button of the hub's file settings picks a document tree; a long press resets it. */
    @Test
    public void saveFolderIsPickedAndReset() {
        Button folder = hub.getWindow().getDecorView().findViewWithTag("save_directory");
        folder.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Movies");
        shadowOf(hub).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(tree.toString(), ReceiveStorage.getDirectory(hub));
        assertEquals(tree, hub.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(hub.getString(R.string.save_directory) + " · Movies", folder.getText().toString());

        folder.performLongClick();
        assertEquals("", ReceiveStorage.getDirectory(hub));
        assertEquals(hub.getString(R.string.save_directory) + " · Download", folder.getText().toString());
    }

    private void offer(String requestId, String transferId, String name, long size) throws Exception {
        send("FILE_OFFER", requestId, new JSONObject().put("transferId", transferId).put("size", size).put("name", name)
                .put("mimeType", "text/plain").put("url", "https://127.0.0.1:" + server.getPort() + "/files/" + transferId + "?name=report"));
    }

    private void send(String type, String requestId, JSONObject payload) throws Exception {
        core.senderMessage(new JSONObject().put("kind", "command")
                .put("packet", new JSONObject().put("type", type).put("requestId", requestId).put("payload", payload)));
    }

    /** The sender's ack of requestId: true or false, null while none came. */
    private Boolean ack(String requestId) {
        for (JSONObject body : core.sentToSender()) {
            if ("ack".equals(body.optString("kind")) && requestId.equals(body.optString("requestId"))) {
                return body.optBoolean("ok");
            }
        }
        return null;
    }

    /** The sender's last fileStatus of transferId in state, or null. */
    private JSONObject status(String transferId, String state) {
        JSONObject found = null;
        for (JSONObject body : core.sentToSender()) {
            JSONObject status = body.optJSONObject("state");
            if ("fileStatus".equals(body.optString("kind")) && transferId.equals(status.optString("transferId"))
                    && state.equals(status.optString("state"))) {
                found = status;
            }
        }
        return found;
    }

    private JSONObject waitForStatus(String transferId, String state) throws Exception {
        waitFor(() -> status(transferId, state) != null);
        // The same state reaches the screen through the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return status(transferId, state);
    }

    /** Runs the main looper as time passes until condition holds, for at most about 30 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
