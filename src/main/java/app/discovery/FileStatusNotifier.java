/*
 * Sends the peer a "fileStatus" packet with a transfer state, and it needs two conditions for
 * that. This side must be in the "dst" role or in lenient mode. The captured session id must be
 * non-empty and still equal the connection's current one.
 */
package app.discovery;

import org.json.JSONObject;

public final class FileStatusNotifier implements kotlin.jvm.functions.Function0<Object> {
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
    public final Object invoke() {
        try {
            if (!kotlin.jvm.internal.Intrinsics.areEqual(this.this$0.role, "dst") && !this.this$0.lenient) {
                return kotlin.Unit.INSTANCE;
            }
            String expected = this.$sessionId;
            // This drops states that were captured for a session the connection has since
            // replaced.
            if (!(expected.length() > 0) || !kotlin.jvm.internal.Intrinsics.areEqual(this.$sessionId, this.this$0.sessionId)) {
                return kotlin.Unit.INSTANCE;
            }
            PeerConnection this_$iv = this.this$0;
            JSONObject packet = new JSONObject().put("kind", "fileStatus").put("sessionId", this.$sessionId).put("state", this.$state);
            PeerConnection.sendPacket(this_$iv, packet);
            return kotlin.Unit.INSTANCE;
        } catch (Throwable e) {
            // JSONException from building the packet is rethrown unchanged, because invoke
            // declares no checked exceptions.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
