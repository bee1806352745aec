/*
 * Bridges peer-connection callbacks to the hub screen. Each callback updates fields on the shared
 * HubActivityBase and then redraws the device list, the status text or the pairing prompt.
 * Connection changes keep attachedPeer, peerNameOverride and pendingRequest in step; a disconnect
 * also cancels both transfer managers and drops lastState. Packets go through handlePacket, and
 * its Boolean result is sent back as the acknowledgement. File offers need onSessionState to have
 * stored a state first, and each manager runs at most one download at a time.
 */
package app.discovery;

import android.net.Uri;
import android.widget.TextView;

import com.selvivia.dst.R;

import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.player.UrlCache;
import app.transfer.CastFeature;
import app.transfer.RemoteDownloadJob;
import kotlin.jvm.internal.Intrinsics;
import storage.RemoteFile;

// Receives connection events and protocol packets from the peer connection and applies them to the hub.
public final class PacketHandler implements PeerConnection.PeerListener {

    /**
     * Hub whose fields every callback reads and writes; the handler keeps no state of its own.
     */
    public final HubActivityBase controller;

    public PacketHandler(HubActivityBase controller) {
        this.controller = controller;
    }

    @Override
    public void onFileStatus(JSONObject packet) {
        // A file-status packet is applied exactly like a loaded state.
        controller.onStateLoaded(packet);
    }

    @Override
    public void onSessionState(JSONObject state) {
        // Only stored here. Later FILE_OFFER and FILE_REMOTE packets read it, and both are refused
        // while it is null.
        controller.lastState = state;
    }

    @Override
    public void showError(int resourceId, String... args) {
        HubActivityBase controller = this.controller;
        // These two errors end any outstanding request, so the pending flag is cleared and the
        // device list redrawn before the toast appears.
        if (resourceId == R.string.operation_failed || resourceId == R.string.connection_failed) {
            controller.pendingRequest = false;
            HubActivityBase.renderDevices(controller);
        }
        controller.showToast(resourceId, Arrays.copyOf(args, args.length));
    }

    /**
     * Playback updates are ignored by this handler.
     */
    @Override public void onPlayback(JSONObject state) {}

    @Override
    public void onDisconnected() {
        // Drops the pairing request and closes its dialog if one is showing.
        controller.pairingPrompt.clearRequest();
    }

    @Override
    public void onPairingRequest(String id, String name, String code) {
        HubActivityBase controller = this.controller;
        PairingPrompt pairingPrompt = controller.pairingPrompt;
        // The confirm callback carries the inviting peer's id, so the user's answer goes back for
        // the right invite.
        PairingConfirmAction confirm = new PairingConfirmAction(controller, id);
        // Any earlier request is cleared first, which also dismisses its dialog. showPrompt opens
        // nothing while a dialog is still open, so without this step the new code would not
        // appear.
        pairingPrompt.clearRequest();
        pairingPrompt.request = new PairingPrompt.PairingRequest(name, code, confirm);
        pairingPrompt.showPrompt();
    }

    @Override
    public void onConnected(String peerName, String peerId, boolean connecting) {
        HubActivityBase controller = this.controller;
        // A connection attempt or a connected peer ends the pending request; a plain disconnect
        // with connecting false leaves the flag as it was.
        if (connecting || peerName != null) {
            controller.pendingRequest = false;
        }
        // A null name means no peer is connected. Both managers cancel with a null id, and
        // lastState is dropped, so later file packets are refused until a new state arrives.
        if (peerName == null) {
            TransferManager advertisingController = controller.advertiser;
            if (advertisingController != null) {
                advertisingController.markCancelled(null);
            }
            app.transfer.TransferManager discoveringController = controller.discoverer;
            if (discoveringController != null) {
                discoveringController.cancel(null);
            }
            controller.lastState = null;
        }
        controller.peerNameOverride = peerName;
        controller.attachedPeerId = peerId;
        LanPeer activePeer = null;
        // Prefers the entry with this id in the current discovery list. If the peer has left the
        // list, it keeps the previously attached peer when that one has the same id; otherwise no
        // peer is attached.
        if (peerId != null) {
            LanPeer discovered = null;
            for (LanPeer peer : controller.peers) {
                if (Intrinsics.areEqual(peer.id, peerId)) { discovered = peer; break; }
            }
            if (discovered != null) {
                activePeer = discovered;
            } else if (controller.attachedPeer != null && Intrinsics.areEqual(controller.attachedPeer.id, peerId)) {
                activePeer = controller.attachedPeer;
            }
        }
        controller.attachedPeer = activePeer;
        // The disconnect button is enabled while an attempt runs or a peer is connected.
        boolean isConnecting = connecting || peerName != null;
        controller.connecting = connecting;
        controller.disconnectButton.setEnabled(isConnecting);
        // A pairing request only survives while a connection attempt is in progress.
        if (!connecting) {
            controller.pairingPrompt.clearRequest();
        }

        TextView connectionStatus = controller.connectionStatus;
        CharSequence statusText;
        // For example, peer "Laptop" gives the connected status with that name highlighted.
        // Without a name, the text is the connecting or idle string depending on the flag.
        if (peerName != null) {
            statusText = controller.highlightName(controller.getString(R.string.status_connected, peerName), peerName, true);
        } else {
            statusText = controller.getString(connecting ? R.string.connecting : R.string.status_idle);
        }
        connectionStatus.setText(statusText);
        HubActivityBase.renderDevices(controller);
        // Passes true only when a peer name is known.
        controller.setPairingChanged(peerName != null);
    }

    @Override
    public void onDiscovered(List<LanPeer> peers) {
        // A list equal by List.equals changes nothing: there is no redraw and no toast.
        if (Intrinsics.areEqual(controller.peers, peers)) {
            return;
        }
        HubActivityBase controller = this.controller;
        // Counts peers whose id is absent from the previous list. For example, old [A, B] and new
        // [B, C, D] gives 2.
        int newDevices = 0;
        if (!peers.isEmpty()) {
            for (LanPeer peer : peers) {
                boolean isNew = true;
                for (LanPeer existing : controller.peers) {
                    if (Intrinsics.areEqual(existing.id, peer.id)) {
                        isNew = false;
                        break;
                    }
                }
                if (isNew) {
                    newDevices++;
                    // Stops the count if it ever wraps past Integer.MAX_VALUE.
                    if (newDevices < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
            }
        }
        // The new list replaces the old one before redrawing, even when it only lost entries; the
        // toast appears only if something was added.
        controller.peers = peers;
        HubActivityBase.renderDevices(controller);
        if (newDevices > 0) {
            controller.showToast(R.string.devices_found, String.valueOf(newDevices));
        }
    }

    @Override
    public void onPacket(JSONObject packet, CompleteAction ack) throws URISyntaxException, UnknownHostException, JSONException {
        // The result, true or false, is passed to the acknowledgement. If handlePacket throws, no
        // acknowledgement is sent.
        ack.invoke(handlePacket(packet));
    }

    /**
     * Decides whether a packet is accepted; the returned value becomes the acknowledgement sent to
     * the peer.
     */
    public boolean handlePacket(JSONObject packet) throws URISyntaxException, UnknownHostException, JSONException {
        HubActivityBase controller = this.controller;
        String type = packet.getString("type");
        if (type != null) switch (type) {
            case "STORAGE_PROBE":
                // Accepted only when this device's role is "dst".
                return Intrinsics.areEqual(controller.getRole(), "dst");
            case "FILE_OFFER":
                TransferManager advertisingController = controller.advertiser;
                if (advertisingController == null) {
                    return false;
                }
                JSONObject payload = packet.getJSONObject("payload");
                JSONObject state = controller.lastState;
                // The download host comes from the saved session state, so an offer that arrives
                // before any state is refused.
                if (state == null) {
                    return false;
                }
                // Only one offered transfer runs at a time.
                if (advertisingController.activeTransferId.length() > 0) {
                    return false;
                }
                String transferId = payload.getString("transferId");
                long fileSize = payload.getLong("size");
                // A negative size throws IllegalArgumentException instead of being acknowledged; a
                // size of zero is allowed.
                if (!(fileSize >= 0)) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                String url = payload.getString("url");
                String host = state.getString("remoteHost");
                // Records which host serves this URL before the download starts.
                UrlCache.remember(url, host);
                String mimeType = payload.getString("mimeType");
                boolean isText = payload.optBoolean("text");
                // A text offer must have mimeType "text/plain"; the text flag with any other type
                // throws.
                if (!(!isText || Intrinsics.areEqual(mimeType, "text/plain"))) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                String name;
                // Text is saved under a name built from the current time down to milliseconds plus
                // ".txt". The ROOT locale keeps the digits locale-independent.
                if (isText) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT);
                    name = simpleDateFormat.format(new Date()) + ".txt";
                } else {
                    ReceiveStorage storage = ReceiveStorage.instance;
                    String rawName = payload.getString("name");
                    // The peer-supplied file name is passed through sanitizeName before use.
                    name = ReceiveStorage.sanitizeName(rawName);
                }
                Uri uri = Uri.parse(url);
                // The id is claimed before the task is queued, so a second offer arriving
                // meanwhile is refused by the check above. Resetting cancelled clears any flag
                // left from an earlier cancel.
                advertisingController.activeTransferId = transferId;
                advertisingController.cancelled = false;
                advertisingController.executor.execute(new FileDownloadTask(transferId, advertisingController, fileSize, host, uri, state, name, mimeType));
                return true;
            case "FILE_REMOTE":
                app.transfer.TransferManager discoveringController = controller.discoverer;
                if (discoveringController == null) {
                    return false;
                }
                JSONObject payload2 = packet.getJSONObject("payload");
                JSONObject state2 = controller.lastState;
                // A state without sessionId makes getString throw JSONException; only a missing
                // state is refused with false.
                String sessionId = state2 != null ? state2.getString("sessionId") : null;
                if (sessionId == null) {
                    return false;
                }
                // Holding the manager's lock makes the busy check and the assignment of currentJob
                // one step, so two packets cannot both start a job.
                synchronized (discoveringController) {
                    // Only one remote transfer runs at a time.
                    if (discoveringController.currentJob != null) {
                        return false;
                    }
                    RemoteFile remoteFile = CastFeature.parseStorage(payload2);
                    String remoteTransferId = payload2.getString("transferId");
                    String remoteName = ReceiveStorage.sanitizeName(payload2.getString("name"));
                    String remoteMimeType = payload2.getString("mimeType");
                    app.transfer.TransferManager.TransferJob transfer = discoveringController.currentJob = new app.transfer.TransferManager.TransferJob(remoteTransferId);
                    discoveringController.executor.execute(new RemoteDownloadJob(transfer, discoveringController, remoteFile, remoteName, remoteMimeType, remoteTransferId, sessionId));
                    return true;
                }
            case "FILE_CANCEL":
                // The id goes to both managers because the packet does not say which one runs the
                // transfer. The packet is accepted even when neither manager exists.
                String transferId2 = packet.getJSONObject("payload").getString("transferId");
                TransferManager advertisingController2 = controller.advertiser;
                if (advertisingController2 != null) {
                    advertisingController2.markCancelled(transferId2);
                }
                app.transfer.TransferManager discoveringController2 = controller.discoverer;
                if (discoveringController2 != null) {
                    discoveringController2.cancel(transferId2);
                }
                return true;
            default:
                // Other packet types are left to the hub, and its result becomes the
                // acknowledgement.
                return controller.onMessage(packet);
        }
        return controller.onMessage(packet);
    }
}
