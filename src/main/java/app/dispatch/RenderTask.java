package app.dispatch;

import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;

import java.util.concurrent.CopyOnWriteArraySet;

import app.airplay.PlaybackSettings;
import app.common.AppUtils;
import app.discovery.HubActivityBase;
import app.drm.Session;
import app.player.ExoMediaPlayer;
import app.player.Playable;
import app.player.PlayerBackend;
import app.player.PlayerStreamOpener;
import app.player.SystemPlayer;
import app.source.MediaSource;
import app.util.ListenerRegistry;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind selects the action. For the player kinds, index is the item the task was started for, and
 * later steps compare it with the current index to drop stale results.
 */
public final class RenderTask implements Runnable {
    public final Object target;
    public final int index;
    public final Object payload;
    public final int kind;

    public RenderTask(Object target, int index, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String playing = "playing";
        int index = this.index;
        Object payload = this.payload;
        Object target = this.target;
        switch (kind) {
            case 0:
                FailureCallback.Listener l = (FailureCallback.Listener) target;
                Pair pair = (Pair) payload;
                l.this$0.target.onSessionAcquired((Integer) pair.first, (MediaSource.MediaPeriodId) pair.second, index);
                return;
            case 1:
                Session.Listener h = (Session.Listener) target;
                Session session = (Session) payload;
                int listenerIndex = h.index;
                session.onSessionOpened();
                // The session is opened before it is told it was acquired.
                session.onSessionAcquired(listenerIndex, h.periodId, index);
                return;
            case 2:
                // Iterating a CopyOnWriteArraySet walks a snapshot, so listeners added or removed
                // during dispatch do not disturb the loop.
                CopyOnWriteArraySet set = (CopyOnWriteArraySet) target;
                ListenerRegistry.ListenerEvent event = (ListenerRegistry.ListenerEvent) payload;
                // deliver the event to every listener that has not been released
                for (ListenerRegistry.ListenerHolder holder : (CopyOnWriteArraySet<ListenerRegistry.ListenerHolder>) set) {
                    if (!holder.released) {
                        // An index of -1 records no flag, but the event is still delivered.
                        if (index != -1) {
                            holder.flags.add(index);
                        }
                        // The holder is marked pending before the listener runs.
                        holder.pending = true;
                        event.dispatch(holder.listener);
                    }
                }
                return;
            case 3:
                View view = (View) target;
                BaseBundle args = (Bundle) payload;
                int i = HubActivityBase.DEFAULT_TAB;
                int scroll = 0;
                if (args != null) {
                    // Positions are stored per index under "scroll_" plus the index. A missing
                    // bundle or key scrolls back to 0.
                    scroll = args.getInt("scroll_" + index, 0);
                }
                view.scrollTo(0, scroll);
                return;
            case 4:
                ExoMediaPlayer player = (ExoMediaPlayer) target;
                Playable item = (Playable) payload;
                Intrinsics.checkNotNullParameter(player, "this$0");
                Handler handler = player.handler;
                Intrinsics.checkNotNullParameter(item, "$item");
                try {
                    // The loaded bitmap, or on failure a FallbackTask, is posted to the player's
                    // handler rather than applied here.
                    Bitmap bitmap = AppUtils.loadBitmap(new PlayerStreamOpener(item, player));
                    handler.post(new RenderTask(player, index, bitmap, 5));
                    return;
                } catch (Exception error) {
                    handler.post(new FallbackTask(index, 1, player));
                    return;
                }
            case 5:
                ExoMediaPlayer player2 = (ExoMediaPlayer) target;
                Bitmap bitmap2 = (Bitmap) payload;
                Intrinsics.checkNotNullParameter(player2, "this$0");
                Intrinsics.checkNotNullParameter(bitmap2, "$bitmap");
                // a stale image (released player or another item) is dropped
                if (player2.released || index != player2.currentIndex) {
                    bitmap2.recycle();
                    return;
                }
                player2.imageView.setImageBitmap(bitmap2);
                player2.hasImage = true;
                // elapsedRealtime keeps the shown-at time unaffected by wall-clock changes.
                player2.imageShownAt = SystemClock.elapsedRealtime();
                if (!player2.playing) {
                    playing = "paused";
                }
                player2.state = playing;
                player2.callback.onUpdate(player2.snapshot());
                return;
            case 6:
                SystemPlayer player3 = (SystemPlayer) target;
                Playable item2 = (Playable) payload;
                Intrinsics.checkNotNullParameter(player3, "this$0");
                Handler handler2 = player3.handler;
                Intrinsics.checkNotNullParameter(item2, "$current");
                try {
                    Bitmap bitmap3 = AppUtils.loadBitmap(new SystemPlayer.ImageStreamOpener(player3, item2));
                    handler2.post(new RenderTask(player3, index, bitmap3, 7));
                    return;
                } catch (Exception error) {
                    // Failures go through kind 8, which applies the same staleness check before
                    // handling the error.
                    handler2.post(new RenderTask(player3, index, error, 8));
                    return;
                }
            case 7:
                SystemPlayer player4 = (SystemPlayer) target;
                Bitmap bitmap4 = (Bitmap) payload;
                Intrinsics.checkNotNullParameter(player4, "this$0");
                Intrinsics.checkNotNullParameter(bitmap4, "$bitmap");
                // Same staleness rule as kind 5: the bitmap is recycled if the player is released
                // or has moved to another item.
                if (player4.released || player4.currentIndex != index) {
                    bitmap4.recycle();
                    return;
                }
                player4.imageView.setImageBitmap(bitmap4);
                player4.hasImage = true;
                player4.imageShownAt = SystemClock.elapsedRealtime();
                if (!player4.playing) {
                    playing = "paused";
                }
                player4.state = playing;
                player4.publishState();
                return;
            case 8:
                SystemPlayer player5 = (SystemPlayer) target;
                Exception exception = (Exception) payload;
                Intrinsics.checkNotNullParameter(player5, "this$0");
                Intrinsics.checkNotNullParameter(exception, "$error");
                // Errors for a released player or a different item are ignored.
                if (player5.released || player5.currentIndex != index) {
                    return;
                }
                player5.handleError(exception);
                return;
            default:
                PlaybackSettings.SwitchablePlayer switchable = (PlaybackSettings.SwitchablePlayer) target;
                PlayerBackend source = (PlayerBackend) payload;
                Intrinsics.checkNotNullParameter(switchable, "this$0");
                Intrinsics.checkNotNullParameter(source, "$source");
                // Acts only if the player is live, still on the same item, and still using the
                // backend that posted this task.
                if (switchable.released || index != switchable.currentIndex || switchable.backend != source) {
                    return;
                }
                Playable h2 = switchable.item;
                Intrinsics.checkNotNull(h2);
                // Resume position and pause flag are read before setState and load run. Then the
                // item is loaded, seeked only for a positive position, and played unless it was
                // paused.
                long k = switchable.resumePosition;
                boolean j = switchable.paused;
                switchable.setState(1);
                switchable.backend.load(h2);
                if (k > 0) {
                    switchable.backend.seekTo(k);
                }
                if (j) {
                    return;
                }
                switchable.backend.play();
                return;
        }
    }

    /**
     * Sets the same fields as the other constructor, with the index and payload arguments in
     * swapped order.
     */
    public RenderTask(Object target, Object payload, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.index = index;
    }
}
