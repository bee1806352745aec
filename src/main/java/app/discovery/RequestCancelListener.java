/*
 * Treats dismissing a pairing prompt (back button or touch outside) as a rejection by resolving
 * the request with false, the same as code 1 in ActionClickListener2.
 */
package app.discovery;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

public final class RequestCancelListener implements DialogInterface.OnCancelListener {
    public final PairingPrompt owner;
    public final PairingPrompt.PairingRequest request;

    public RequestCancelListener(PairingPrompt owner, PairingPrompt.PairingRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        PairingPrompt owner = this.owner;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        PairingPrompt.PairingRequest request = this.request;
        Intrinsics.checkNotNullParameter(request, "$request");
        // Without this, a cancelled prompt would leave the request unanswered.
        owner.resolveRequest(request, false);
    }
}
