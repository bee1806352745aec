/*
 * Forwards a playback state for the current session. It adds the session id to the state and asks
 * the core to apply it with "playback.update". Only when the core answers ok does it send that
 * same state to the peer as a "playback" packet. It acts only in the "dst" role, with no lenient
 * exception, and only for a non-empty id that matches the connection's session.
 */
package app.discovery;

import org.json.JSONObject;

public final class PlaybackUpdater implements kotlin.jvm.functions.Function0<Object> {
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
    public final Object invoke() {
        try {
            String expected = this.$sessionId;
            if (!kotlin.jvm.internal.Intrinsics.areEqual(this.this$0.role, "dst") || !(!(expected.length() == 0)) || !kotlin.jvm.internal.Intrinsics.areEqual(expected, this.this$0.sessionId)) {
                return kotlin.Unit.INSTANCE;
            }
            // put changes the caller's $state object in place, and that same object is the one the
            // packet carries.
            JSONObject state = this.$state.put("sessionId", expected);
            if (!this.this$0.core.request("playback.update", state).optBoolean("ok")) {
                return kotlin.Unit.INSTANCE;
            }
            PeerConnection this_$iv = this.this$0;
            JSONObject packet = new JSONObject().put("kind", "playback").put("sessionId", expected).put("state", state);
            PeerConnection.sendPacket(this_$iv, packet);
            return kotlin.Unit.INSTANCE;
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
