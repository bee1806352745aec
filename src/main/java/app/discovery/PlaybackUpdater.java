package app.discovery;

import org.json.JSONObject;

public final class PlaybackUpdater extends f4.i_2 implements e4.a_2<Object> {
    public final String $sessionId;
    public final JSONObject $state;
    public final PeerConnection this$0;

    public PlaybackUpdater(PeerConnection peerConnection, String sessionId, JSONObject state) {
        super();
        this.this$0 = peerConnection;
        this.$sessionId = sessionId;
        this.$state = state;
    }

    @Override
    public final Object b() {
        try {
            String expected = this.$sessionId;
            // Unlike file status, playback updates require the "dst" role, and lenient mode does
            // not bypass this. An empty or stale session id is ignored.
            if (!f4.h_2.a(this.this$0.role, "dst") || !(!(expected.length() == 0)) || !f4.h_2.a(expected, this.this$0.sessionId)) {
                return x3.d_2.a;
            }
            // This adds sessionId to the caller's state object itself. The same object is then
            // sent to the core and embedded in the packet.
            JSONObject state = this.$state.put("sessionId", expected);
            // The peer is notified only after the core accepts the update. A rejected update is
            // dropped silently.
            if (!this.this$0.core.request("playback.update", state).optBoolean("ok")) {
                return x3.d_2.a;
            }
            PeerConnection this_$iv = this.this$0;
            JSONObject packet = new JSONObject().put("kind", "playback").put("sessionId", expected).put("state", state);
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
