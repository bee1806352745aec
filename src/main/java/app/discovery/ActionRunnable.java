/*
 * Runs a Kotlin action for a PeerConnection and does nothing once that connection is closed. The
 * constructor's kind picks the variant: kind 0 catches any Exception and posts an
 * OperationFailedAction to the main thread, while every other kind lets exceptions reach whichever
 * thread runs it.
 */
package app.discovery;

public final class ActionRunnable implements Runnable {
    public final kotlin.jvm.functions.Function0 action;
    public final int kind;
    public final PeerConnection owner;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                PeerConnection connection = this.owner;
                kotlin.jvm.functions.Function0 block = this.action;
                // Closed is checked when the runnable executes, not when it is built, so actions
                // queued before the close are dropped.
                if (connection.closed) {
                    return;
                }
                // Failures are reported back instead of propagating
                try {
                    block.invoke();
                    return;
                } catch (Exception e) {
                    connection.postToMain(new OperationFailedAction(connection));
                    return;
                }
            default:
                PeerConnection peerConnection = this.owner;
                kotlin.jvm.functions.Function0 task = this.action;
                if (peerConnection.closed) {
                    return;
                }
                task.invoke();
                return;
        }
    }

    public ActionRunnable(PeerConnection peerConnection, kotlin.jvm.functions.Function0 action, int i) {
        this.kind = i;
        this.owner = peerConnection;
        this.action = action;
    }
}
