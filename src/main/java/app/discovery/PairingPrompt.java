/*
 * Holds at most one pairing request and at most one dialog for it. It tracks the resumed activity
 * through application-wide lifecycle callbacks registered in the constructor. showPrompt opens the
 * dialog only when a request and an activity are present and no dialog is open. The dialog's
 * button and cancel listeners are bound to the request they were built for, and confirmRequest
 * ignores any request that is no longer current, so an answer is delivered at most once.
 */
package app.discovery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.selvivia.dst.R;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import app.util.DialogFactory;
import util.HashCombiner;
import kotlin.Unit;

// Shows the pairing dialog only while one of the app's activities is resumed. A request that
// arrives while no activity is resumed is kept and shown once an activity resumes.
public final class PairingPrompt implements Application.ActivityLifecycleCallbacks {

    public final Application application;
    /**
     * Local role; "src" colours the peer name with the dst device colour, and any other role uses
     * the src colour.
     */
    public final String role;
    /**
     * The waiting request, or null when none is waiting.
     */
    public PairingRequest request;
    /**
     * The activity currently resumed, or null while none is.
     */
    public Activity activity;
    /**
     * The open dialog, or null; showPrompt never opens a second one.
     */
    public AlertDialog dialog;

    public static final class PairingRequest {
        public final String name;
        public final String code;
        public final Function1<Boolean, Unit> confirm;
        public PairingRequest(String name, String code, PairingConfirmAction confirm) {
            this.name = name; this.code = code; this.confirm = confirm;
        }

        @Override
        public int hashCode() {
            // Combines name, code and confirm with the multiplier 31, so requests that are equal
            // under equals get equal hashes.
            int hash = name.hashCode() * 31;
            int combined = HashCombiner.combine(code, hash, 31);
            return confirm.hashCode() + combined;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PairingRequest)) {
                return false;
            }
            PairingRequest other = (PairingRequest) o;
            if (!Intrinsics.areEqual(name, other.name)) {
                return false;
            }
            if (!Intrinsics.areEqual(code, other.code)) {
                return false;
            }
            if (!Intrinsics.areEqual(confirm, other.confirm)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "Request(name=" + name + ", code=" + code + ", confirm=" + confirm + ")";
        }
    }

    public PairingPrompt(Application application, String role) {
        this.application = application;
        this.role = role;
        // Registering here means only later lifecycle events are seen; an activity that is already
        // resumed is picked up at its next resume.
        application.registerActivityLifecycleCallbacks(this);
    }

    public void clearRequest() {
        // Clearing the request also closes its dialog, so no dialog is left answering for a
        // dropped request.
        this.request = null;
        dismissDialog();
    }

    public void showPrompt() {
        Activity current = activity;
        PairingRequest pending = request;
        // With no activity, no request, or an already open dialog there is nothing to do; a later
        // resume or a new request calls this again.
        if (current == null || pending == null || dialog != null) {
            return;
        }
        // A dialog cannot be shown on a finishing or destroyed activity.
        if (current.isFinishing() || current.isDestroyed()) {
            return;
        }
        // Drop control and format characters from the peer's name before showing it.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < pending.name.length(); i++) {
            char c = pending.name.charAt(i);
            if (!Character.isISOControl(c) && Character.getType(c) != Character.FORMAT) {
                builder.append(c);
            }
        }
        final String deviceName = builder.toString();
        final String code = pending.code;
        String text = current.getString(R.string.pairing_message, deviceName, code);
        SpannableString message = new SpannableString(text);
        // Colour the device name by the role of the peer.
        int nameStart = text.indexOf(deviceName);
        if (!deviceName.isEmpty() && nameStart >= 0) {
            int color = current.getResources().getColor(
                Intrinsics.areEqual(role, "src") ? R.color.selvivia_dst_device : R.color.selvivia_src_device
            );
            message.setSpan(new ForegroundColorSpan(color), nameStart, nameStart + deviceName.length(), 0);
        }
        // Highlight the pairing code that follows the blank line.
        int tokenStart = text.indexOf(code, text.indexOf("\n\n") + 2);
        if (tokenStart >= 2 && tokenStart + code.length() <= text.length()) {
            int color = current.getResources().getColor(R.color.selvivia_pairing_code);
            message.setSpan(new ForegroundColorSpan(color), tokenStart, tokenStart + code.length(), 0);
            int sizePx = current.getResources().getDimensionPixelSize(R.dimen.sp40);
            message.setSpan(new AbsoluteSizeSpan(sizePx), tokenStart, tokenStart + code.length(), 0);
            message.setSpan(new StyleSpan(Typeface.BOLD), tokenStart, tokenStart + code.length(), 0);
        }

        // Both button listeners and the cancel listener are bound to this exact request, with
        // indices 0 and 1 for the two buttons passed after their labels.
        dialog = DialogFactory.createDialog(
            current,
            R.string.pairing_title,
            R.string.pairing_accept,
            R.string.pairing_decline,
            new ActionClickListener2(this, pending, 0),
            new ActionClickListener2(this, pending, 1)
        ).setMessage(message).setOnCancelListener(new RequestCancelListener(this, pending)).show();
    }

    public void confirmRequest(PairingRequest pending, boolean accepted) {
        // An identity check: an answer for a request that was replaced or cleared is ignored.
        if (request != pending) {
            return;
        }
        // The request is cleared before the callback runs, so the dialog closes and a repeated
        // answer finds no matching request.
        clearRequest();
        pending.confirm.invoke(accepted);
    }

    public void resolveRequest(PairingRequest pending, boolean accepted) {
        confirmRequest(pending, accepted);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // Switching to another activity closes the dialog on the old one; the request stays and is
        // reopened on the new activity below.
        if (this.activity != activity) {
            dismissDialog();
        }
        this.activity = activity;
        showPrompt();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the tracked activity matters; pausing some other activity leaves the dialog open.
        if (this.activity == activity) {
            dismissDialog();
            this.activity = null;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (this.activity == activity) {
            dismissDialog();
            this.activity = null;
        }
    }

    @Override public void onActivityStopped(Activity activity) {}

    public void dismissDialog() {
        if (dialog != null) {
            // The cancel listener is detached before dismissal, so this dialog can no longer
            // report a cancel for its request.
            dialog.setOnCancelListener(null);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        // Reset even when no dialog existed, so that showPrompt can open a new one.
        dialog = null;
    }
}
