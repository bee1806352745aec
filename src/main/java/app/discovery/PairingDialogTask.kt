/*
 * Shows the paired peers in a dialog, or a toast when the list is empty. Each row is built from
 * device_identity, passed through highlightName and enlarged with an AbsoluteSizeSpan. The hint
 * above the list depends on activity.getRole(). The click and long-click listeners both receive
 * the same ids list, so a row position refers to the same peer in each.
 */
package app.discovery

import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.util.DialogFactory
import com.selvivia.dst.R
import java.util.Locale

/**
 * Invoking this with a list shows the pairing dialog.
 */
class PairingDialogTask(private val activity: HubActivityBase) :
    (List<PeerConnection.PairedPeer>) -> Unit {
    override fun invoke(ids: List<PeerConnection.PairedPeer>) {
        if (ids.isEmpty()) {
            activity.showToast(R.string.no_paired_devices)
            return
        }
        // The identity shows the first four characters of the id in upper case; for example,
        // "a1b2c3..." gives "A1B2". Locale.ROOT keeps the result the same whatever the device
        // locale.
        val items = ids.map { peer ->
            val label = activity.highlightName(
                activity.getString(
                    R.string.device_identity,
                    peer.name,
                    peer.id.take(4).uppercase(Locale.ROOT)
                ),
                peer.name,
                true
            )
            SpannableString(label).apply {
                val size = activity.resources.getDimensionPixelSize(R.dimen.sp18)
                // The span covers the whole label, from 0 to length.
                setSpan(AbsoluteSizeSpan(size), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }.toTypedArray<CharSequence>()
        val dialog = DialogFactory.createBuilder(activity, R.string.manage_pairing, null, null, null, null)
            .setView(
                TextView(activity).apply {
                    gravity = Gravity.END
                    setText(
                        if (activity.getRole() == "src") {
                            R.string.manage_pairing_hint_src
                        } else {
                            R.string.manage_pairing_hint_dst
                        }
                    )
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp16))
                    setTextColor(ContextCompat.getColor(activity, R.color.selvivia_text_secondary))
                    // Only left and right padding is set.
                    setPadding(activity.toPixels(R.dimen.dp24), 0, activity.toPixels(R.dimen.dp24), 0)
                }
            )
            .setItems(items, ActionClickListener2(activity, ids, 2))
            .show()
        // This is set after show(), because the dialog's list view exists only once the dialog has
        // been created.
        dialog.listView.setOnItemLongClickListener(PeerLongClickListener(dialog, activity, ids))
    }
}
