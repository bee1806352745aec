/*
 * Drives one LAN link to a peer through the core client's JSON transport API. connect asks the
 * core to open a connection. pollEvents drains transport and core events and updates the
 * connection, pairing and session ids. handleControl checks each incoming control envelope and
 * routes it. execute queues steps on the executor and postToMain queues listener steps on the main
 * looper, so the volatile ids are read from both sides. Ids captured when a step is queued are
 * compared again when it runs, which drops work from an ended session. close stops the timeout
 * task, discovery and queued main-thread steps, then hands one last step to the executor.
 */
package app.discovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.selvivia.dst.R;

import java.io.Closeable;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.CoreClient;

public final class PeerConnection implements Closeable {
    public final Context context;
    public final String role;
    public final String deviceId;
    public String deviceName;
    public final CoreClient core;
    public final ScheduledExecutorService executor;
    public final PeerListener listener;
    /**
     * Set to false by the only constructor. When true it would widen the port retry limit to 65535
     * and the request expiry to 120000 ms, and it would let a non-dst role accept commands.
     */
    public final boolean lenient;
    public final SharedPreferences pairedNames;
    public final SharedPreferences pairedAddrs;
    /** The same prefs under the names the pairing tasks use. */
    public final SharedPreferences pairedNamesPrefs;
    public final SharedPreferences pairedAddressesPrefs;
    public final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Closed by close when set.
     */
    public NsdDiscovery channel;
    public volatile LanPeer targetPeer;
    /**
     * Id of the current transport connection, empty when there is none. Incoming messages and
     * disconnect events are matched against it.
     */
    public volatile String connectionId = "";
    /**
     * Id of a connection waiting for a pairing answer. It is cleared when a connection succeeds or
     * when that same connection closes.
     */
    public String pendingConnectionId = "";
    /**
     * Filled from transport.connected and reset to empty on teardown. While it is empty, a pairing
     * request takes over connectionId at once.
     */
    public volatile String sessionId = "";
    public volatile boolean closed;
    /**
     * elapsedRealtime deadline for port retries; 0 means there is no retry window. Only at 0 does
     * connect read the autoPair preference.
     */
    public long deadlineMs;
    public ScheduledFuture<?> timeoutTask;
    public int attempts;
    /**
     * Outstanding requests keyed by requestId. An entry leaves when its ack arrives, when it
     * expires, or when all are cleared on disconnect.
     */
    public final LinkedHashMap<String, PendingRequest> pending = new LinkedHashMap<>();
    public Set<String> recentIds = kotlin.collections.SetsKt.emptySet();
    public List<LanPeer> discovered = kotlin.collections.CollectionsKt.emptyList();
    /**
     * Events carrying one of these connection ids are skipped. An id leaves the set when its
     * transport.disconnected event is seen.
     */
    public final LinkedHashSet<String> ignoredConnections = new LinkedHashSet<>();

    /**
     * UI side of the connection. showError takes a string resource id plus format arguments.
     */
    public interface PeerListener {
        void onDiscovered(List<LanPeer> peers);

        void showError(int message, String... args);

        void onPairingRequest(String id, String name, String code);

        void onPacket(JSONObject request, CompleteAction completion) throws URISyntaxException, UnknownHostException, JSONException;

        void onSessionState(JSONObject state);

        void onPlayback(JSONObject state);

        void onConnected(String peerName, String peerId, boolean connecting);

        void onDisconnected();

        void onFileStatus(JSONObject state);

        /** showError under the names some callers use. */
        default void onState(int message, String... args) {
            showError(message, args);
        }

        /**
         * Alias for onPacket. PacketReceiveAction calls it with a command and the CompleteAction
         * that finishes it.
         */
        default void onControl(JSONObject request, CompleteAction completion) throws URISyntaxException, UnknownHostException, JSONException {
            onPacket(request, completion);
        }
    }

    /**
     * Value type of the pending map. It holds no fields, so equals treats any two instances as
     * equal.
     */
    public static final class PendingRequest {
        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PendingRequest)) {
                return false;
            }
            // No field is left to compare, so both checks always pass.
            if (!Objects.equals(null, null)) {
                return false;
            }
            if (!Objects.equals(null, null)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            throw null;
        }

        @Override
        public final String toString() {
            return "Pending(command=null, sentAt=0, result=null)";
        }
    }

    /**
     * Paired device's id, name and optional last address. equals and hashCode both cover all three
     * fields.
     */
    public static final class PairedPeer {
        public final String id;
        public final String name;
        public final LanPeer address;

        public PairedPeer(String id, String name, LanPeer address) {
            this.id = id;
            this.name = name;
            this.address = address;
        }

        @Override
        public final int hashCode() {
            // The id's hash is scaled by 31 before name is folded in by HashCombiner.combine. A
            // null address adds 0, but id must be non-null.
            int result = id.hashCode() * 31;
            int combined = util.HashCombiner.combine(name, result, 31);
            LanPeer address = this.address;
            return combined + (address == null ? 0 : address.hashCode());
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PairedPeer)) {
                return false;
            }
            PairedPeer other = (PairedPeer) o;
            if (!Objects.equals(id, other.id)) {
                return false;
            }
            if (!Objects.equals(name, other.name)) {
                return false;
            }
            if (!Objects.equals(address, other.address)) {
                return false;
            }
            return true;
        }

        @Override
        public final String toString() {
            return "PairedPeer(id=" + id + ", name=" + name + ", address=" + address + ")";
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE for both preference files.
     */
    public PeerConnection(Context context, String role, String deviceId, String deviceName, CoreClient core, ScheduledExecutorService executor, PeerListener listener) {
        this.context = context;
        this.role = role;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.core = core;
        this.executor = executor;
        this.listener = listener;
        this.lenient = false;
        this.pairedNames = context.getSharedPreferences("paired_device_names", 0);
        this.pairedAddrs = context.getSharedPreferences("paired_device_addresses", 0);
        this.pairedNamesPrefs = this.pairedNames;
        this.pairedAddressesPrefs = this.pairedAddrs;
    }

    /**
     * Records the target, asks the core to open a connection and stores the returned connectionId.
     * If call throws, targetPeer is already set while connectionId keeps its old value.
     */
    public final void connect(LanPeer peer) throws JSONException {
        this.targetPeer = peer;
        // autoPair comes from the connection preferences only outside a retry window, that is when
        // deadlineMs is 0.
        JSONObject args = new JSONObject().put("peerId", peer.id).put("host", peer.host).put("port", peer.port).put("autoPair", this.deadlineMs == 0L && context.getSharedPreferences("connection", 0).getBoolean("autoPair", false));
        long deadline = this.deadlineMs;
        // Inside a retry window the remaining time is clamped to 1..2000 ms. With 5000 ms left the
        // core gets 2000, and a deadline that has already passed still gets 1.
        if (deadline != 0L) {
            args.put("timeoutMs", kotlin.ranges.RangesKt.coerceIn(deadline - SystemClock.elapsedRealtime(), 1L, 2000L));
        }
        String id = call("transport.connect", args).getJSONObject("data").getString("connectionId");
        connectionId = id;
    }

    /** Returns the last stored address of a paired peer, or null if none is saved. */
    public static final LanPeer savedAddress(PeerConnection connection, String peerId, String name) {
        String hostKey = peerId + ".host";
        SharedPreferences addresses = connection.pairedAddrs;
        LanPeer peer = null;
        // A host stored as blank counts as absent, so the method returns null just as if nothing
        // had been saved.
        String host = addresses.getString(hostKey, null);
        if (host != null) {
            if (kotlin.text.StringsKt.isBlank(host)) {
                host = null;
            }
            if (host != null) {
                // A missing port falls back to 49628. Note that LanPeer takes the port first, then
                // id, name and host.
                int port = addresses.getInt(peerId + ".port", 49628);
                peer = new LanPeer(port, peerId, name, host);
            }
        }
        return peer;
    }

    /**
     * Alias of savedAddress.
     */
    public static final LanPeer loadPeer(PeerConnection connection, String peerId, String name) {
        return savedAddress(connection, peerId, name);
    }

    /**
     * Sends on connectionId as read at call time. Callers that run later, such as AckSender, check
     * the ids themselves before calling.
     */
    public static final void sendPacket(PeerConnection connection, JSONObject body) throws JSONException {
        JSONObject args = new JSONObject().put("connectionId", connection.connectionId).put("body", body);
        connection.call("transport.send", args);
    }

    /**
     * Calls a core method with an empty argument object and returns the whole response, so callers
     * read its data field.
     */
    public static JSONObject invokeSimple(PeerConnection connection, String method) {
        return connection.call(method, new JSONObject());
    }

    @Override
    public void close() {
        // Set first so that execute and pollEvents stop taking new work.
        closed = true;
        ScheduledFuture<?> scheduledFuture = this.timeoutTask;
        if (scheduledFuture != null) {
            // cancel(false) lets a timeout task that is already running finish.
            scheduledFuture.cancel(false);
        }
        NsdDiscovery channel = this.channel;
        if (channel != null) {
            channel.close();
        }
        // Passing null removes every queued main-thread step, including listener updates not yet
        // delivered.
        this.main.removeCallbacksAndMessages(null);
        // Handed to the executor directly, so it runs even though execute would now refuse work.
        this.executor.execute(new SessionRunnable(this, 0));
    }

    /** Drains pending transport events from the core and dispatches them. */
    public static final void pollEvents(PeerConnection connection) {
        // After close, polling makes no further core calls.
        if (connection.closed) {
            return;
        }
        try {
            // Transport events are read first and up to 64 core events are appended after them, so
            // within one pass transport events are handled first.
            JSONArray events = invokeSimple(connection, "transport.poll").getJSONArray("data");
            JSONObject pollArgs = new JSONObject().put("limit", 64);
            // The core's own events come in the same {type, data} form and go through the same dispatch.
            JSONArray coreEvents = connection.call("events.poll", pollArgs).getJSONArray("data");
            for (int k = 0; k < coreEvents.length(); k++) {
                events.put(coreEvents.get(k));
            }
            int length = events.length();
            for (int i = 0; i < length; i++) {
                JSONObject event = events.getJSONObject(i);
                JSONObject data = event.getJSONObject("data");
                String type = event.getString("type");
                String eventConnectionId = data.optString("connectionId");
                // Events of an ignored connection are dropped. Its disconnect event also frees the
                // id, so later events with that id are handled normally.
                if (connection.ignoredConnections.contains(eventConnectionId)) {
                    if (Objects.equals(type, "transport.disconnected")) {
                        connection.ignoredConnections.remove(eventConnectionId);
                    }
                } else if (type != null) {
                    // Switch on the string's hash with an equals check in each case. An unknown
                    // type, or a matching hash with different text, falls to break and the event
                    // is skipped.
                    switch (type.hashCode()) {
                        case -1652237053:
                            if (type.equals("transport.pairing")) {
                                // A pairing request ends any retry window.
                                connection.deadlineMs = 0L;
                                String pairingId = data.getString("connectionId");
                                connection.pendingConnectionId = pairingId;
                                boolean idle;
                                // With no active session the pairing connection becomes the
                                // current one at once. During a session, connectionId keeps
                                // pointing at the live link while the prompt is shown.
                                if (connection.sessionId.length() == 0) {
                                    idle = true;
                                } else {
                                    idle = false;
                                }
                                if (idle) {
                                    connection.connectionId = connection.pendingConnectionId;
                                }
                                connection.postToMain(new ConnectionResponseTask(idle, connection, data));
                            }
                            break;
                        case -4158240:
                            if (type.equals("transport.disconnected")) {
                                Log.w("RpConnection", connection.role + " disconnected: " + data.optString("reason"));
                                // When the waiting pairing connection closes, its prompt is
                                // dismissed. If another connection is current, the attempt is also
                                // reported as failed.
                                String closedId = data.getString("connectionId");
                                if (Objects.equals(closedId, connection.pendingConnectionId)) {
                                    connection.pendingConnectionId = "";
                                    connection.postToMain(new DismissPairingAction(connection));
                                    if (connection.connectionId.length() > 0 && !Objects.equals(closedId, connection.connectionId)) {
                                        connection.postToMain(new ConnectionFailedAction(connection));
                                    }
                                }
                                // Only a close of the current connection tears the session down;
                                // closes of any other id stop here.
                                if (Objects.equals(closedId, connection.connectionId)) {
                                    String reason = data.getString("reason");
                                    LanPeer peer = connection.targetPeer;
                                    // Before the deadline, retry the next port on transient failures.
                                    if (connection.deadlineMs > SystemClock.elapsedRealtime() && peer != null && peer.port < (connection.lenient ? 65535 : 49638) && kotlin.collections.SetsKt.setOf(new String[]{"CONNECT_FAILED", "TIMEOUT", "TLS_FAILED", "WEBSOCKET_FAILED", "PEER_MISMATCH", "INVALID_PACKET", "DISCONNECTED", "SEND_FAILED", "VERSION_MISMATCH"}).contains(reason)) {
                                        // A retry replaces connectionId through connect and breaks
                                        // out of the switch, keeping the session and pending
                                        // requests. For example, a TIMEOUT on port 49630 before
                                        // the deadline tries 49631, and port 49638 gets no further
                                        // retry unless lenient.
                                        try {
                                            connection.connect(LanPeer.withPort(peer, peer.port + 1));
                                            break;
                                        } catch (Exception retryFailed) {
                                            // Fall through and tear the connection down.
                                        }
                                    }
                                    // Teardown clears the retry window and target and closes the
                                    // core session before the ids are reset.
                                    connection.deadlineMs = 0L;
                                    connection.targetPeer = null;
                                    invokeSimple(connection, "session.close");
                                    // A waiting pairing connection becomes the current one so that
                                    // its later events still match. Otherwise connectionId becomes
                                    // empty.
                                    boolean hadPairing = connection.pendingConnectionId.length() > 0;
                                    connection.connectionId = connection.pendingConnectionId;
                                    connection.sessionId = "";
                                    boolean hadPending = !connection.pending.isEmpty();
                                    // Pending requests are copied before the map is cleared, so
                                    // DisconnectedAction receives them on the main thread while
                                    // pending is already empty.
                                    Collection<PendingRequest> values = connection.pending.values();
                                    List pendingList = kotlin.collections.CollectionsKt.toList(values);
                                    connection.pending.clear();
                                    connection.postToMain(new DisconnectedAction(pendingList, connection, hadPairing, reason, hadPending));
                                }
                            }
                            break;
                        case 103992898:
                            if (type.equals("transport.message") && Objects.equals(data.getString("connectionId"), connection.connectionId) && Objects.equals(data.getString("sessionId"), connection.sessionId)) {
                                JSONObject body = data.getJSONObject("body");
                                connection.handleControl(body);
                            }
                            break;
                        case 2013732484:
                            if (type.equals("transport.connected")) {
                                Log.i("RpConnection", connection.role + " connected");
                                // Success ends the retry window.
                                connection.deadlineMs = 0L;
                                LanPeer peer = connection.targetPeer;
                                if (peer != null) {
                                    // The address is saved only when the connected peer is the one
                                    // connect targeted. It stores the host the core reports and
                                    // the port that worked, which may be higher than the first one
                                    // after retries.
                                    if (!Objects.equals(peer.id, data.getString("peerId"))) {
                                        peer = null;
                                    }
                                    if (peer != null) {
                                        connection.pairedAddrs.edit().putString(peer.id + ".host", data.getString("remoteHost")).putInt(peer.id + ".port", peer.port).apply();
                                    }
                                }
                                connection.pendingConnectionId = "";
                                String rawName = data.getString("name");
                                StringBuilder sb = new StringBuilder();
                                int nameLength = rawName.length();
                                for (int i2 = 0; i2 < nameLength; i2++) {
                                    char charAt = rawName.charAt(i2);
                                    boolean unsafe;
                                    // Control characters and Character.FORMAT (type 16) characters
                                    // are dropped and the rest is cut to 80 chars. A name left
                                    // blank, such as one made only of format characters, becomes
                                    // unknown_device_name.
                                    if (Character.isISOControl(charAt) || Character.getType(charAt) == 16) {
                                        unsafe = true;
                                    } else {
                                        unsafe = false;
                                    }
                                    if (!unsafe) {
                                        sb.append(charAt);
                                    }
                                }
                                String filtered = sb.toString();
                                String safeName = kotlin.text.StringsKt.take(filtered, 80);
                                if (kotlin.text.StringsKt.isBlank(safeName)) {
                                    safeName = connection.context.getString(R.string.unknown_device_name);
                                }
                                connection.pairedNames.edit().putString(data.getString("peerId"), safeName).apply();
                                // The old core session is closed before the new one is attached.
                                // The ids are stored only after attach succeeds, so a failed
                                // attach keeps the old ids and lands in the catch below.
                                invokeSimple(connection, "session.close");
                                JSONObject attachArgs = new JSONObject().put("peerId", data.getString("peerId")).put("sessionId", data.getString("sessionId"));
                                connection.call("session.attach", attachArgs);
                                String newConnectionId = data.getString("connectionId");
                                connection.connectionId = newConnectionId;
                                String newSessionId = data.getString("sessionId");
                                connection.sessionId = newSessionId;
                                // The listener receives the cleaned name, not the raw one.
                                data.put("name", safeName);
                                connection.postToMain(new ConnectionSuccessTask(connection, data));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            LinkedHashMap<String, PendingRequest> requests = connection.pending;
            LinkedHashMap<String, PendingRequest> expired = new LinkedHashMap<>();
            // Matches are gathered in a separate map and removed in a second loop. Removing from
            // pending while iterating its entry set would throw ConcurrentModificationException.
            for (Map.Entry<String, PendingRequest> entry : requests.entrySet()) {
                // Elapsed time is taken from 0 and compared with 10000 ms, or with 120000 ms when
                // lenient.
                if (elapsedRealtime - 0L > (connection.lenient ? 120000 : 10000)) {
                    expired.put(entry.getKey(), entry.getValue());
                }
            }
            for (Map.Entry<String, PendingRequest> entry : expired.entrySet()) {
                String requestId = entry.getKey();
                PendingRequest request = entry.getValue();
                connection.pending.remove(requestId);
                // Each expired request is reported separately on the main thread.
                connection.postToMain(new ControlTimeoutAction(connection, request));
            }
        } catch (Exception e) {
            // Any exception, including a bad field in a single event, abandons the rest of this
            // pass. It also ends the retry window and asks the core to disconnect. Errors from
            // that disconnect are swallowed, so the failure report is still posted.
            Log.e("RpConnection", connection.role + " connection event processing failed", e);
            connection.deadlineMs = 0L;
            try {
                invokeSimple(connection, "transport.disconnect");
            } catch (Exception ignored) {
            }
            connection.postToMain(new ReportConnectionFailed(connection));
        }
    }

    /**
     * Checks an envelope from the peer by kind, role and session, then routes it. An unknown kind
     * or a failed check throws, and pollEvents turns that into a disconnect.
     */
    public final void handleControl(JSONObject envelope) throws JSONException {
        String kind = envelope.getString("kind");
        if (kind == null) {
            throw new IllegalStateException("Unknown control envelope".toString());
        }
        switch (kind) {
            case "ack": {
                // Acks are accepted only on the src side and only for the current session.
                if (!(Objects.equals(this.role, "src") && Objects.equals(envelope.getString("sessionId"), this.sessionId))) {
                    throw new IllegalStateException("Check failed.".toString());
                }
                // Removing by requestId turns a duplicate or late ack into a no-op, since its
                // entry is already gone.
                PendingRequest request = this.pending.remove(envelope.getString("requestId"));
                if (request == null) {
                    return;
                }
                boolean ok = envelope.getBoolean("ok");
                postToMain(new AckAction(request, ok, this));
                return;
            }
            case "command": {
                // Commands are accepted only by the dst role, unless lenient is set.
                if (!(Objects.equals(this.role, "dst") || this.lenient)) {
                    throw new IllegalStateException("Check failed.".toString());
                }
                JSONObject packet = envelope.getJSONObject("packet");
                JSONObject receiveArgs = new JSONObject().put("packet", packet);
                // core.request is used instead of call, so a core refusal with ok false is still
                // acked rather than thrown.
                JSONObject response = this.core.request("session.receive", receiveArgs);
                boolean accepted = response.getBoolean("ok");
                // The ids are captured now so PacketReceiveAction can drop its result if they
                // change before it runs.
                String currentSession = this.sessionId;
                String currentConnection = this.connectionId;
                postToMain(new PacketReceiveAction(currentSession, this, currentConnection, accepted, response, packet));
                return;
            }
            case "fileStatus": {
                if (!(Objects.equals(this.role, "src") && Objects.equals(envelope.getString("sessionId"), this.sessionId))) {
                    throw new IllegalStateException("Check failed.".toString());
                }
                final JSONObject state = envelope.getJSONObject("state");
                // transferId must be 1..128 chars, state must be one of four names, and 0 <=
                // received <= size must hold. For example, received 10 with size 5 fails.
                int transferIdLength = state.getString("transferId").length();
                if (!(1 <= transferIdLength && transferIdLength < 129)) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                if (!kotlin.collections.CollectionsKt.listOf(new String[]{"receiving", "saving", "complete", "failed"}).contains(state.getString("state"))) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                if (!(state.getLong("received") >= 0L && state.getLong("size") >= state.getLong("received"))) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                // The session is captured so that a status queued before a session change is not
                // delivered to the next session.
                final String statusSession = this.sessionId;
                final class FileStatusUpdate implements kotlin.jvm.functions.Function0 {
                    @Override
                    public final Object invoke() {
                        if (Objects.equals(statusSession, PeerConnection.this.sessionId)) {
                            PeerConnection.this.listener.onFileStatus(state);
                        }
                        return kotlin.Unit.INSTANCE;
                    }
                }
                postToMain(new FileStatusUpdate());
                return;
            }
            case "playback": {
                if (!(Objects.equals(this.role, "src") && Objects.equals(envelope.getString("sessionId"), this.sessionId))) {
                    throw new IllegalStateException("Check failed.".toString());
                }
                final String playbackSession = this.sessionId;
                final JSONObject state = envelope.getJSONObject("state");
                // The state name must be known, mediaId must be 1..128 chars, and playId must be
                // 1..64 chars.
                if (!kotlin.collections.CollectionsKt.listOf(new String[]{"idle", "loading", "playing", "paused", "stopped", "ended", "error"}).contains(state.getString("state"))) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                int mediaIdLength = state.getString("mediaId").length();
                boolean idsValid = false;
                if (1 <= mediaIdLength && mediaIdLength < 129) {
                    int playIdLength = state.getString("playId").length();
                    if (1 <= playIdLength && playIdLength < 65) {
                        idsValid = true;
                    }
                }
                if (!idsValid) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                if (!(state.getLong("positionMs") >= 0 && state.getLong("durationMs") >= 0)) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                double volume = state.getDouble("volume");
                boolean finite = !Double.isInfinite(volume) && !Double.isNaN(volume);
                // The volume must be finite and within 0..1. For example, 0.5 passes, while 1.2 or
                // NaN throws.
                if (!(finite && 0.0d <= volume && volume <= 1.0d)) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                final class PlaybackUpdate implements kotlin.jvm.functions.Function0 {
                    @Override
                    public final Object invoke() {
                        if (Objects.equals(PeerConnection.this.sessionId, playbackSession)) {
                            PeerConnection.this.listener.onPlayback(state);
                        }
                        return kotlin.Unit.INSTANCE;
                    }
                }
                postToMain(new PlaybackUpdate());
                return;
            }
            default:
                break;
        }
        // Reached only from the default branch, because every known kind returns inside its own
        // case.
        throw new IllegalStateException("Unknown control envelope".toString());
    }

    /**
     * Returns the raw response when ok is true. Otherwise it throws IllegalStateException carrying
     * error.code, or CORE_ERROR when there is no error object. An error object without a code
     * gives an empty message, since optString returns an empty string.
     */
    public final JSONObject call(String method, JSONObject args) {
        String code;
        String message;
        JSONObject response = this.core.request(method, args);
        if (!response.optBoolean("ok")) {
            JSONObject error = response.optJSONObject("error");
            if (error != null) {
                code = error.optString("code");
            } else {
                code = null;
            }
            if (code == null) {
                message = "CORE_ERROR";
            } else {
                message = code;
            }
            throw new IllegalStateException(message.toString());
        }
        return response;
    }

    /**
     * Alias of call.
     */
    public final JSONObject call2(String method, JSONObject args) {
        return call(method, args);
    }

    /**
     * Wraps action in an ActionRunnable for the executor. Once closed, actions are dropped without
     * notice.
     */
    public final void execute(kotlin.jvm.functions.Function0 action) {
        if (this.closed) {
            return;
        }
        this.executor.execute(new ActionRunnable(this, action, 0));
    }

    /**
     * Posts with no closed check. close removes only the steps still queued at the moment it runs.
     */
    public final void postToMain(kotlin.jvm.functions.Function0 action) {
        this.main.post(new ActionRunnable(this, action, 1));
    }
}
