/*
 * Builds the paired-peer list on the manager's worker and hands it to a callback on the main
 * thread. It asks the transport for the paired peer ids. For each id it looks up the stored
 * display name and saved address. It wraps each one in a `PairedPeer`, in the order the transport
 * returned them.
 */
package app.discovery;

import com.selvivia.dst.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.IntRange;

public final class LoadPeersTask extends Lambda implements Function0 {
    public final Function1<List<PeerConnection.PairedPeer>, Unit> callback;
    public final PeerConnection manager;

    public LoadPeersTask(PeerConnection manager, Function1<List<PeerConnection.PairedPeer>, Unit> callback) {
        super(0);
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        try {
            // The response's "data" field must be a JSON array of peer id strings. A missing field
            // or wrong type throws JSONException, and no callback is made.
            JSONArray peers = PeerConnection.invokeSimple(manager, "transport.peers").getJSONArray("data");
            IntRange range = kotlin.ranges.RangesKt.until(0, peers.length());
            // The list is sized to the number of ids up front. An empty array gives an empty list,
            // and the callback is still invoked.
            ArrayList<PeerConnection.PairedPeer> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
            for (IntIterator iterator = range.iterator(); iterator.hasNext(); ) {
                String id = peers.getString(iterator.nextInt());
                String name = manager.pairedNamesPrefs.getString(id, null);
                // A peer paired without a stored name still appears, labelled with the
                // unknown_device_name string.
                if (name == null) {
                    name = manager.context.getString(R.string.unknown_device_name);
                }
                Intrinsics.checkNotNullExpressionValue(name, "peerNames.getString(id, \u2026ring.unknown_device_name)");
                Intrinsics.checkNotNullExpressionValue(id, "id");
                // loadPeer rebuilds the saved address; the result becomes PairedPeer.address,
                // which ActionClickListener2 uses as a fallback connection target.
                LanPeer address = PeerConnection.loadPeer(manager, id, name);
                result.add(new PeerConnection.PairedPeer(id, name, address));
            }
            // The callback runs on the main thread, so it may update views; the list is not
            // touched again here after posting.
            manager.postToMain(new PeerListCallbackTask(callback, result));
            return Unit.INSTANCE;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
