/*
 * Runs one of several small jobs, chosen by the integer kind, against a target object whose type
 * depends on that kind. run casts the target and does that job: resizing a button, stopping or
 * releasing players and threads, accepting media clients, answering UDP probes, or clearing
 * leftovers of interrupted transfers. Each instance runs one job; kinds 11 and 13 loop on the
 * calling thread until their socket or server closes, so they block whatever thread runs them. Any
 * kind without its own case takes the default branch, which forwards from the splash activity.
 */
package app.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.HandlerThread;
import android.provider.DocumentsContract;
import android.util.Log;

import com.google.android.exoplayer2.drm.DrmSession;

import app.airplay.AirPlayPlayback;
import app.airplay.DlnaController;
import app.airplay.PlaybackSession;

import app.discovery.NsdDiscovery;
import app.discovery.ReceiveStorage;
import app.discovery.TransferManager;
import app.discovery.UdpResponder;

import app.player.MediaRequestHandler;
import app.player.LocalMediaServer;

import com.selvivia.dst.AirPlayNative;
import com.selvivia.dst.DlnaNative;
import com.selvivia.dst.LandscapeMainActivity;
import com.selvivia.dst.LandscapeSplashActivity;
import com.selvivia.dst.PlaybackActivity;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

/**
 * Both fields are final, so an instance can be run more than once, and each run repeats the same
 * job.
 */
public final class DispatchTask implements Runnable {
    /**
     * Cast inside run to the type the kind expects; a kind paired with the wrong type fails there
     * with ClassCastException, while kinds 14 and 15 accept null.
     */
    public final Object target;
    public final int kind;

    /**
     * Accept loop for kind 13, blocking the running thread until the server closes or accept
     * fails.
     */
    private final void acceptClients() {
        LocalMediaServer server = (LocalMediaServer) this.target;
        Intrinsics.checkNotNullParameter(server, "this$0");
        // closed is read before each accept, so once it is set the loop stops after the current
        // accept returns or throws.
        while (!server.closed) {
            try {
                final Socket client = server.serverSocket.accept();
                // closed is checked again under the clientSockets lock, so a client accepted while
                // the server is closing is closed here instead of being added to the list and
                // handed to the executor.
                synchronized (server.clientSockets) {
                    if (server.closed) {
                        client.close();
                    } else {
                        server.clientSockets.add(client);
                        // Each client gets its own MediaRequestHandler on the server's executor,
                        // so this thread goes straight back to accept.
                        server.executor.execute(new MediaRequestHandler(server, client));
                    }
                }
            } catch (Exception exception) {
                // Any failure ends the loop for good; the warning is logged only if the server was
                // not closed, so a failure after closing stays silent.
                if (!server.closed) {
                    Log.w("RpPlayer", "System media source stopped", exception);
                    return;
                }
                return;
            }
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ExpandingButton expandingButton = (ExpandingButton) this.target;
                Intrinsics.checkNotNullParameter(expandingButton, "this$0");
                // Posted from onAttachedToWindow, so by the time it runs the button may be
                // detached, and then nothing is resized; otherwise the width snaps, unanimated, to
                // match the current focus.
                if (expandingButton.isAttachedToWindow()) {
                    expandingButton.animateWidth(expandingButton.hasFocus(), false);
                    return;
                }
                return;
            case 4:
                ((DrmSession) this.target).release(null);
                return;
            case 7:
                ((HandlerThread) this.target).quit();
                return;
            case 9:
                TransferManager manager = (TransferManager) this.target;
                Intrinsics.checkNotNullParameter(manager, "this$0");
                // Every file in incomingDir whose name ends in .part is deleted, matched
                // case-sensitively; listFiles gives null when the directory is missing or
                // unreadable, which skips this step.
                File[] incomingFiles = manager.incomingDir.listFiles();
                if (incomingFiles != null) {
                    ArrayList<File> partFiles = new ArrayList<>();
                    for (File file : incomingFiles) {
                        String fileName = file.getName();
                        Intrinsics.checkNotNullExpressionValue(fileName, "it.name");
                        if (StringsKt.endsWith(fileName, ".part", false)) {
                            partFiles.add(file);
                        }
                    }
                    for (File file : partFiles) {
                        file.delete();
                    }
                }
                ReceiveStorage receiveStorage = ReceiveStorage.instance;
                receiveStorage.getClass();
                Context context = manager.context;
                Intrinsics.checkNotNullParameter(context, "context");
                // emptySet() is used both when the key is missing and when a stored null comes back.
                Set<String> plans = ReceiveStorage.getPreferences(context).getStringSet("receivePlans", SetsKt.emptySet());
                if (plans == null) {
                    plans = SetsKt.emptySet();
                }
                // Walks a list copy of the stored plan set. Each entry is a JSON object with
                // location, name and document; a malformed entry or a missing key throws, and the
                // catch below skips that entry.
                for (String rawPlan : CollectionsKt.toList(plans)) {
                    try {
                        JSONObject jSONObject = new JSONObject(rawPlan);
                        Uri location = Uri.parse(jSONObject.getString("location"));
                        String name = jSONObject.getString("name");
                        Intrinsics.checkNotNullExpressionValue(name, "name");
                        // name is used below as a prefix for deletion. Requiring the receiving
                        // prefix keeps that match to names starting with .selvivia-receiving-
                        // and never to arbitrary files.
                        if (!StringsKt.startsWith(name, ".selvivia-receiving-", false)) {
                            throw new IllegalStateException("Check failed.".toString());
                        }
                        // For a document tree, the children of the tree's root are listed with
                        // their id and display name, and matching ones are deleted one by one.
                        if (jSONObject.getBoolean("document")) {
                            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(location, DocumentsContract.getDocumentId(location));
                            Cursor cursor = context.getContentResolver().query(childrenUri, new String[]{"document_id", "_display_name"}, null, null, null);
                            if (cursor == null) {
                                throw new IllegalStateException("Required value was null.".toString());
                            }
                            try {
                                while (cursor.moveToNext()) {
                                    String displayName = cursor.getString(1);
                                    Intrinsics.checkNotNullExpressionValue(displayName, "cursor.getString(1)");
                                    // Each child whose display name starts with name is deleted;
                                    // for example name .selvivia-receiving-42 matches
                                    // .selvivia-receiving-42.mp4. A false result from
                                    // deleteDocument fails the whole plan, even if earlier
                                    // children were already removed.
                                    if (StringsKt.startsWith(displayName, name, false) && !DocumentsContract.deleteDocument(context.getContentResolver(), DocumentsContract.buildDocumentUriUsingTree(location, cursor.getString(0)))) {
                                        throw new IllegalStateException("Check failed.".toString());
                                    }
                                }
                            } catch (Throwable th) {
                                // closeFinally closes the cursor on both the failing and the
                                // normal path; on failure the error is rethrown and then caught by
                                // the per-plan handler.
                                CloseableKt.closeFinally(cursor, th);
                                throw th;
                            }
                            CloseableKt.closeFinally(cursor, null);
                        } else {
                            // For a non-document location the content resolver deletes rows whose
                            // display name starts with name, using the LIKE pattern name followed
                            // by %.
                            context.getContentResolver().delete(location, "_display_name LIKE ?", new String[]{name + "%"});
                        }
                    } catch (Throwable th) {
                        // A plan whose leftovers cannot be removed is skipped.
                        continue;
                    }
                    // Only plans whose cleanup threw nothing reach this call; failed plans are not
                    // passed to updateReceivePlans.
                    try {
                        Intrinsics.checkNotNullExpressionValue(rawPlan, "entry");
                        receiveStorage.updateReceivePlans(context, rawPlan, false);
                    } catch (Throwable th) {
                        // Failures while updating the stored plans are ignored.
                    }
                }
                // Below API 29, the public Downloads, Pictures and Movies folders are also swept,
                // deleting any top-level file whose name starts with the receiving prefix.
                if (Build.VERSION.SDK_INT < 29) {
                    Iterator directories = CollectionsKt.listOf(new String[]{Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES}).iterator();
                    while (directories.hasNext()) {
                        File[] publicFiles = Environment.getExternalStoragePublicDirectory((String) directories.next()).listFiles();
                        if (publicFiles != null) {
                            ArrayList<File> receivingFiles = new ArrayList<>();
                            for (File file : publicFiles) {
                                String fileName = file.getName();
                                Intrinsics.checkNotNullExpressionValue(fileName, "it.name");
                                if (StringsKt.startsWith(fileName, ".selvivia-receiving-", false)) {
                                    receivingFiles.add(file);
                                }
                            }
                            for (File file : receivingFiles) {
                                file.delete();
                            }
                        }
                    }
                    return;
                }
                return;
            case 10:
                NsdDiscovery discovery = (NsdDiscovery) this.target;
                Intrinsics.checkNotNullParameter(discovery, "this$0");
                discovery.resolveNext();
                return;
            case 11:
                UdpResponder responder = (UdpResponder) this.target;
                UdpResponder.PeerProber peerProber = UdpResponder.prober;
                Intrinsics.checkNotNullParameter(responder, "this$0");
                // One 128-byte buffer serves every receive; a longer datagram is cut to 128 bytes
                // and then cannot match the request pattern.
                byte[] buffer = new byte[128];
                while (true) {
                    DatagramSocket datagramSocket = responder.socket;
                    // Checked before each receive; closing the socket from another thread is what
                    // ends this loop, either here or in the catch below.
                    if (datagramSocket.isClosed()) {
                        return;
                    }
                    try {
                        DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
                        datagramSocket.receive(datagramPacket);
                        byte[] data = datagramPacket.getData();
                        Intrinsics.checkNotNullExpressionValue(data, "packet.data");
                        // Only the received bytes, from the packet's offset and length, are
                        // decoded, so leftover bytes from a longer earlier packet in the shared
                        // buffer are not read.
                        String request = new String(data, datagramPacket.getOffset(), datagramPacket.getLength(), Charsets.UTF_8);
                        Pattern requestPattern = Pattern.compile("RP1 [a-f0-9]{32}");
                        Intrinsics.checkNotNullExpressionValue(requestPattern, "compile(pattern)");
                        // The whole string must match: RP1, a space, then exactly 32 lowercase hex
                        // digits, 36 bytes in all; anything else gets no reply.
                        if (requestPattern.matcher(request).matches()) {
                            String id = responder.id;
                            int port = responder.port;
                            // The nonce is everything after RP1 and the space; with port 5000 the
                            // reply reads RP1, the id, 5000 and that same 32-digit nonce,
                            // separated by spaces.
                            String nonce = request.substring(4);
                            Intrinsics.checkNotNullExpressionValue(nonce, "this as java.lang.String).substring(startIndex)");
                            byte[] bytes = ("RP1 " + id + " " + port + " " + nonce).getBytes(Charsets.UTF_8);
                            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
                            // The reply goes to the sender's address taken from the received
                            // packet, so the prober needs no fixed port.
                            datagramSocket.send(new DatagramPacket(bytes, bytes.length, datagramPacket.getSocketAddress()));
                        }
                    } catch (Exception exception) {
                        if (datagramSocket.isClosed()) {
                            return;
                        }
                    }
                }
            case 12:
                CountDownLatch countDownLatch = (CountDownLatch) this.target;
                Intrinsics.checkNotNullParameter(countDownLatch, "$released");
                // Releases one count on the latch, waking a thread waiting on it once the count
                // reaches zero.
                countDownLatch.countDown();
                return;
            case 13:
                acceptClients();
                return;
            case 14:
                AirPlayNative airPlayNative = (AirPlayNative) this.target;
                Application application = AirPlayPlayback.application;
                // A null target is allowed here and in kind 15, and then the run does nothing.
                if (airPlayNative != null) {
                    airPlayNative.stop();
                    return;
                }
                return;
            case 15:
                DlnaNative dlnaNative = (DlnaNative) this.target;
                ExecutorService executorService = DlnaController.executor;
                if (dlnaNative != null) {
                    dlnaNative.stop();
                    return;
                }
                return;
            case 16:
                PlaybackSession playbackSession = (PlaybackSession) this.target;
                LinkedHashMap sessions = PlaybackSession.sessions;
                Intrinsics.checkNotNullParameter(playbackSession, "this$0");
                PlaybackActivity playbackActivity = playbackSession.activity;
                // closePlayback runs only while an activity is attached to the session; with none,
                // nothing happens.
                if (playbackActivity != null) {
                    playbackActivity.closePlayback();
                    return;
                }
                return;
            default:
                LandscapeSplashActivity landscapeSplashActivity = (LandscapeSplashActivity) this.target;
                Intrinsics.checkNotNullParameter(landscapeSplashActivity, "this$0");
                // Forwards at most once. A finishing, destroyed or already forwarded splash does
                // nothing. launched is set before starting the next activity, so a second run is a
                // no-op.
                if (landscapeSplashActivity.isFinishing() || landscapeSplashActivity.isDestroyed() || landscapeSplashActivity.launched) {
                    return;
                }
                landscapeSplashActivity.launched = true;
                // CLEAR_TOP with SINGLE_TOP reuses an existing main activity in the task instead
                // of stacking a new one, and the splash then finishes itself.
                landscapeSplashActivity.startActivity(new Intent(landscapeSplashActivity, LandscapeMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                landscapeSplashActivity.finish();
                return;
        }
    }

    /**
     * kind selects the branch in run and target is what that branch casts; nothing is checked
     * until run.
     */
    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
