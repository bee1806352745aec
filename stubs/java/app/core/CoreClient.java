/*
 * Answers the app's JSON requests from in-memory state under the object lock, dispatching on the
 * method name. Sender actions (senderConnect, senderMessage, senderDisconnect) and the request
 * methods queue events that transport.poll hands over and clears, while events.poll answers an
 * empty array. Paired peer ids are written to a peers file in the transport directory and read
 * back on transport.start. Each file.download.start runs a daemon Download thread that fetches the
 * file over HTTPS, accepts only the certificate whose SHA-256 matches the given fingerprint, and
 * reports progress through file.download.status.
 */
package app.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the native core: the link to paired sender devices (a TLS link in the real core)
 * is not rebuilt. It answers the JSON requests of the app from its own state (transport,
 * sessions, paired peers, events) and fetches offered files over HTTPS for real. A sender's side
 * is played through senderConnect, senderMessage and senderDisconnect; what the app sends to the
 * sender is kept in sentToSender.
 */
public final class CoreClient implements Closeable {
    /** The transport port the real core listens on first. */
    public static final int PORT = 49628;

    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> sent = new ArrayList<>();
    /** connectionId -> {peerId, name, host, confirmed}. */
    private final Map<String, JSONObject> connections = new HashMap<>();
    private final Set<String> paired = new LinkedHashSet<>();
    private final Set<String> receivedRequests = new LinkedHashSet<>();
    private final Map<String, Download> downloads = new HashMap<>();
    private File directory;
    private String name;
    private String attachedPeer;
    private String sessionId = "";
    private JSONObject playback;
    private boolean closed;

    public JSONObject request(String method) {
        return request(method, new JSONObject());
    }

    public synchronized JSONObject request(String method, JSONObject args) {
        try {
            if (closed) {
                return error("CLOSED");
            }
            switch (method) {
                case "core.start":
                case "core.rename":
                    name = args.getString("name");
                    return ok(new JSONObject().put("version", "stand-in 1"));
                case "transport.start":
                    directory = new File(args.getString("directory"));
                    File store = new File(directory, "peers");
                    if (store.isFile()) {
                        for (String line : Files.readAllLines(store.toPath(), StandardCharsets.UTF_8)) {
                            if (!line.isEmpty()) paired.add(line);
                        }
                    }
                    return ok(new JSONObject().put("port", PORT));
                case "transport.connect": {
                    String id = UUID.randomUUID().toString();
                    connections.put(id, new JSONObject().put("peerId", args.getString("peerId"))
                            .put("name", args.getString("peerId")).put("host", args.getString("host")));
                    open(id, args.getString("peerId"));
                    return ok(new JSONObject().put("connectionId", id));
                }
                case "transport.confirm": {
                    String id = args.getString("connectionId");
                    JSONObject link = connections.get(id);
                    if (link == null || link.optBoolean("confirmed")) return error("UNKNOWN_CONNECTION");
                    if (args.getBoolean("accept")) {
                        paired.add(link.getString("peerId"));
                        savePeers();
                        open(id, link.getString("peerId"));
                    } else {
                        drop(id, "PAIRING_REJECTED");
                    }
                    return ok(new JSONObject());
                }
                case "transport.send": {
                    JSONObject link = connections.get(args.getString("connectionId"));
                    if (link == null || !link.optBoolean("confirmed")) return error("NOT_CONNECTED");
                    sent.add(args.getJSONObject("body"));
                    return ok(new JSONObject());
                }
                case "transport.poll": {
                    JSONArray batch = new JSONArray();
                    for (JSONObject event : events) batch.put(event);
                    events.clear();
                    return ok(batch);
                }
                case "transport.disconnect":
                    for (String id : new ArrayList<>(connections.keySet())) drop(id, "LOCAL_DISCONNECT");
                    return ok(new JSONObject());
                case "transport.forget":
                    paired.remove(args.getString("peerId"));
                    savePeers();
                    return ok(new JSONObject());
                case "transport.peers":
                    return ok(new JSONArray(paired));
                case "session.status":
                    return ok(new JSONObject().put("attached", attachedPeer != null).put("peerId", attachedPeer));
                case "session.attach":
                    attachedPeer = args.getString("peerId");
                    sessionId = args.getString("sessionId");
                    receivedRequests.clear();
                    return ok(new JSONObject());
                case "session.close":
                    attachedPeer = null;
                    sessionId = "";
                    return ok(new JSONObject());
                case "session.receive": {
                    String requestId = args.getJSONObject("packet").optString("requestId");
                    if (attachedPeer == null || requestId.isEmpty()) return error("NO_SESSION");
                    // A request id seen before in this session is not handed on again.
                    return ok(new JSONObject().put("accepted", receivedRequests.add(requestId)));
                }
                case "events.poll":
                    return ok(new JSONArray());
                case "playback.update":
                    if (attachedPeer == null) return error("NO_SESSION");
                    playback = args;
                    return ok(new JSONObject());
                case "file.download.start": {
                    String transferId = args.getString("transferId");
                    if (downloads.containsKey(transferId)) return error("DUPLICATE_TRANSFER");
                    Download download = new Download(args);
                    downloads.put(transferId, download);
                    download.start();
                    return ok(new JSONObject());
                }
                case "file.download.status": {
                    Download download = downloads.get(args.getString("transferId"));
                    if (download == null) return error("UNKNOWN_TRANSFER");
                    return ok(new JSONObject().put("received", download.received).put("state", download.state)
                            .put("path", download.file.getAbsolutePath()));
                }
                case "file.download.release": {
                    Download download = downloads.remove(args.getString("transferId"));
                    if (download == null) return error("UNKNOWN_TRANSFER");
                    download.cancel();
                    return ok(new JSONObject());
                }
                default:
                    return error("UNKNOWN_METHOD");
            }
        } catch (Exception e) {
            return error("INVALID_REQUEST");
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        for (Download download : downloads.values()) download.cancel();
    }

    /**
     * A sender connects: a paired sender is connected at once, any other one asks for pairing with
     * a six-digit code. Returns the connectionId.
     */
    public synchronized String senderConnect(String peerId, String peerName, String host) throws JSONException {
        String id = UUID.randomUUID().toString();
        connections.put(id, new JSONObject().put("peerId", peerId).put("name", peerName).put("host", host));
        if (paired.contains(peerId)) {
            open(id, peerId);
        } else {
            String code = String.format("%06d", (int) (Math.random() * 1_000_000));
            event("transport.pairing", new JSONObject().put("connectionId", id).put("name", peerName).put("code", code));
        }
        return id;
    }

    /** The connected sender sends body on its session. */
    public synchronized void senderMessage(JSONObject body) throws JSONException {
        for (Map.Entry<String, JSONObject> link : connections.entrySet()) {
            if (link.getValue().optBoolean("confirmed")) {
                event("transport.message", new JSONObject().put("connectionId", link.getKey())
                        .put("sessionId", link.getValue().getString("sessionId")).put("body", body));
            }
        }
    }

    /** Every link of the sender closes, with reason. */
    public synchronized void senderDisconnect(String reason) throws JSONException {
        for (String id : new ArrayList<>(connections.keySet())) drop(id, reason);
    }

    /** The bodies the app sent to the sender, oldest first. */
    public synchronized List<JSONObject> sentToSender() {
        return new ArrayList<>(sent);
    }

    /** The last state given to playback.update, or null. */
    public synchronized JSONObject lastPlayback() {
        return playback;
    }

    public synchronized String deviceName() {
        return name;
    }

    private void open(String id, String peerId) throws JSONException {
        JSONObject link = connections.get(id);
        String session = UUID.randomUUID().toString();
        link.put("confirmed", true).put("sessionId", session);
        event("transport.connected", new JSONObject().put("connectionId", id).put("peerId", peerId)
                .put("name", link.getString("name")).put("remoteHost", link.getString("host"))
                .put("sessionId", session).put("fingerprint", peerId));
    }

    private void drop(String id, String reason) throws JSONException {
        if (connections.remove(id) != null) {
            event("transport.disconnected", new JSONObject().put("connectionId", id).put("reason", reason));
        }
    }

    private void event(String type, JSONObject data) throws JSONException {
        events.add(new JSONObject().put("type", type).put("data", data));
    }

    private void savePeers() throws java.io.IOException {
        if (directory != null) {
            Files.write(new File(directory, "peers").toPath(), paired, StandardCharsets.UTF_8);
        }
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("ok", true).put("data", data);
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("ok", false).put("error", new JSONObject().put("code", code));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fetches https://host:port/target into directory, trusting only the certificate whose SHA-256 is fingerprint. */
    private static final class Download extends Thread {
        final JSONObject args;
        final File file;
        volatile long received;
        volatile String state = "receiving";
        private volatile HttpsURLConnection connection;
        private volatile boolean cancelled;

        Download(JSONObject args) throws JSONException {
            this.args = args;
            this.file = new File(args.getString("directory"), args.getString("transferId") + ".part");
            setDaemon(true);
        }

        /** Stops the fetch, a read that waits for data too, and drops the partial copy. */
        void cancel() {
            cancelled = true;
            HttpsURLConnection open = connection;
            if (open != null) open.disconnect();
            file.delete();
        }

        @Override
        public void run() {
            try {
                final String pin = args.getString("fingerprint").replace(":", "").toLowerCase();
                TrustManager pinned = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        throw new CertificateException("client");
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        try {
                            byte[] digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
                            StringBuilder hex = new StringBuilder();
                            for (byte b : digest) hex.append(String.format("%02x", b));
                            if (!hex.toString().equals(pin)) throw new CertificateException("fingerprint");
                        } catch (java.security.NoSuchAlgorithmException e) {
                            throw new CertificateException(e);
                        }
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(null, new TrustManager[]{pinned}, null);
                URL url = new URL("https", args.getString("host"), args.getInt("port"), args.getString("target"));
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                this.connection = connection;
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                connection.setSSLSocketFactory(tls.getSocketFactory());
                // The certificate is pinned, so its name need not match the host.
                connection.setHostnameVerifier((host, session) -> true);
                long size = args.getLong("size");
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (cancelled) throw new InterruptedException();
                        out.write(buffer, 0, read);
                        received += read;
                    }
                }
                state = received == size ? "complete" : "failed";
            } catch (Exception e) {
                state = "failed";
            } finally {
                if (connection != null) connection.disconnect();
                // A copy begun after the release is dropped too.
                if (cancelled) file.delete();
            }
        }
    }
}
