package app.discovery;

import org.json.JSONObject;

public final class FileStatusNotifier extends f4.i_2 implements e4.a_2<Object> {
    public final String $sessionId;
    public final JSONObject $state;
    public final PeerConnection this$0;

    public FileStatusNotifier(PeerConnection peerConnection, String sessionId, JSONObject state) {
        super();
        this.this$0 = peerConnection;
        this.$sessionId = sessionId;
        this.$state = state;
    }

    @Override
    public final Object b() {
        try {
            // Only "dst" or lenient connections forward file status.
            if (!f4.h_2.a(this.this$0.role, "dst") && !this.this$0.lenient) {
                return x3.d_2.a;
            }
            String expected = this.$sessionId;
            f4.h_2.d(expected, "expected");
            // An empty session id, or one that no longer matches the connection's current session,
            // drops the update.
            if (!(expected.length() > 0) || !f4.h_2.a(this.$sessionId, this.this$0.sessionId)) {
                return x3.d_2.a;
            }
            PeerConnection this_$iv = this.this$0;
            // The state object is embedded as given, not copied into a new object.
            JSONObject packet = new JSONObject().put("kind", "fileStatus").put("sessionId", this.$sessionId).put("state", this.$state);
            f4.h_2.d(packet, "JSONObject().put(\"kind\",…cted).put(\"state\", state)");
            PeerConnection.sendPacket(this_$iv, packet);
            return x3.d_2.a;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
