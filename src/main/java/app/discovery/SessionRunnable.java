package app.discovery;

/**
 * Runs on the connection's executor. Kind 1 is the event poll that TransportStart repeats every
 * 150 ms; kind 0 is the last core clean-up after close, whose failures are ignored.
 */
public final class SessionRunnable implements Runnable {
    public final PeerConnection owner;
    public final int kind;

    @Override
    public final void run() {
        if (this.kind == 1) {
            PeerConnection.pollEvents(this.owner);
            return;
        }
        for (String method : new String[]{"transport.disconnect", "session.close"}) {
            try {
                PeerConnection.invokeSimple(this.owner, method);
            } catch (Exception ignored) {
            }
        }
    }

    public SessionRunnable(PeerConnection owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }
}
