/*
 * Renames the device in two steps. First it sends "core.rename" with the new name through call2 on
 * the current thread. Then it posts an NsdRenameTask to the main thread, which updates the NSD
 * registration and runs the completion callback. If call2 throws, nothing is posted and the
 * exception is rethrown unchanged.
 */
package app.discovery;

import org.json.JSONObject;

public final class RenameSessionTask implements kotlin.jvm.functions.Function0 {
    public final kotlin.jvm.functions.Function0<kotlin.Unit> $onDone;
    public final String $renamedName;
    public final PeerConnection this$0;

    public RenameSessionTask(PeerConnection peerConnection, String renamedName, HubActivityBase.RenameDeviceAction onDone) {
        super();
        this.this$0 = peerConnection;
        this.$renamedName = renamedName;
        this.$onDone = onDone;
    }

    @Override
    public final Object invoke() {
        try {
            JSONObject args = new JSONObject().put("name", this.$renamedName);
            this.this$0.call2("core.rename", args);
            PeerConnection this_$iv = this.this$0;
            this_$iv.postToMain(new NsdRenameTask(this_$iv, this.$renamedName, this.$onDone));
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
