/*
 * Runs one of several small jobs chosen by kind: restoring a view's scroll offset, loading an
 * item's image on the thread that runs the task, applying a loaded image or load error to a
 * player, or reloading a switchable player's current item on another engine. Loading kinds 4 and 6
 * post their result through the player's main handler as a new task with the same index. The
 * receiving kinds compare that index with the player's generation, so results for a released
 * player or a superseded item are dropped.
 */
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
import app.player.ExoMediaPlayer;
import app.player.Playable;
import app.player.PlayerBackend;
import app.player.PlayerStreamOpener;
import app.player.FallbackTask;
import app.player.SystemPlayer;
import kotlin.jvm.internal.Intrinsics;

/**
 * target and payload are cast according to kind, so a task whose kind does not match their types
 * fails with ClassCastException in run; index is a scroll slot for kind 3 and a load generation
 * otherwise.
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
        // Every kind not matched below takes the default branch, which treats target as a
        // SwitchablePlayer.
        switch (kind) {
            case 3:
                View view = (View) target;
                BaseBundle args = (Bundle) payload;
                int i = HubActivityBase.DEFAULT_TAB;
                int scroll = 0;
                // The key is built from index, so index 2 reads "scroll_2"; a null bundle or
                // absent key leaves scroll at 0, resetting the view to the top.
                if (args != null) {
                    scroll = args.getInt("scroll_" + index, 0);
                }
                view.scrollTo(0, scroll);
                return;
            case 4:
                ExoMediaPlayer player = (ExoMediaPlayer) target;
                Playable item = (Playable) payload;
                Intrinsics.checkNotNullParameter(player, "this$0");
                Handler handler = player.mainHandler;
                Intrinsics.checkNotNullParameter(item, "$item");
                try {
                    // The load is synchronous; any Exception it throws posts a FallbackTask to the
                    // main handler instead of an image.
                    Bitmap bitmap = AppUtils.loadBitmap(new PlayerStreamOpener(item, player));
                    // Kind 5 applies the bitmap on the main handler's thread, keeping the same
                    // index for its staleness check.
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
                if (player2.released || index != player2.getLoadGeneration()) {
                    bitmap2.recycle();
                    return;
                }
                // Only a current image gets here; elapsedRealtime gives a monotonic start time,
                // and state becomes "paused" instead of "playing" when playWhenReady is false,
                // before the listener receives it.
                player2.imageView.setImageBitmap(bitmap2);
                player2.setStarted(true);
                player2.setPlayStartTime(SystemClock.elapsedRealtime());
                if (!player2.getPlayWhenReady()) {
                    playing = "paused";
                }
                player2.state = playing;
                player2.stateListener.invoke(player2.getState());
                return;
            case 6:
                SystemPlayer player3 = (SystemPlayer) target;
                Playable item2 = (Playable) payload;
                Intrinsics.checkNotNullParameter(player3, "this$0");
                Handler handler2 = player3.mainHandler;
                Intrinsics.checkNotNullParameter(item2, "$current");
                try {
                    Bitmap bitmap3 = AppUtils.loadBitmap(new SystemPlayer.ImageStreamOpener(player3, item2));
                    handler2.post(new RenderTask(player3, index, bitmap3, 7));
                    return;
                } catch (Exception error) {
                    // Unlike the ExoMediaPlayer path, a load failure here goes to kind 8, which
                    // reports it through handleError.
                    handler2.post(new RenderTask(player3, index, error, 8));
                    return;
                }
            case 7:
                SystemPlayer player4 = (SystemPlayer) target;
                Bitmap bitmap4 = (Bitmap) payload;
                Intrinsics.checkNotNullParameter(player4, "this$0");
                Intrinsics.checkNotNullParameter(bitmap4, "$bitmap");
                // For example, with generation 5 a bitmap tagged 4 is recycled and never shown.
                if (player4.released || player4.generation != index) {
                    bitmap4.recycle();
                    return;
                }
                player4.imageView.setImageBitmap(bitmap4);
                // playWhenReady is set true whenever the image is shown, while the reported state
                // follows playRequested.
                player4.playWhenReady = true;
                player4.playStartTime = SystemClock.elapsedRealtime();
                if (!player4.playRequested) {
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
                // Errors for a released player or an older generation are dropped without being
                // reported.
                if (player5.released || player5.generation != index) {
                    return;
                }
                player5.handleError(exception);
                return;
            default:
                PlaybackSettings.SwitchablePlayer switchable = (PlaybackSettings.SwitchablePlayer) target;
                PlayerBackend source = (PlayerBackend) payload;
                Intrinsics.checkNotNullParameter(switchable, "this$0");
                Intrinsics.checkNotNullParameter(source, "$source");
                // The engine check also drops the task if another engine replaced the one it was
                // scheduled for.
                if (switchable.released || index != switchable.generation || switchable.engine != source) {
                    return;
                }
                Playable h2 = switchable.currentItem;
                Intrinsics.checkNotNull(h2);
                // Resume position and pause flag are read before switchEngine and load run. Then the
                // item is loaded, seeked only for a positive position, and played unless it was
                // paused.
                long k = switchable.positionMs;
                boolean j = !switchable.playing;
                switchable.switchEngine(1);
                switchable.engine.load(h2);
                // A position of 0 or less loads from the start without seeking; 12000 would seek
                // to 12000.
                if (k > 0) {
                    switchable.engine.seekTo(k);
                }
                if (j) {
                    return;
                }
                switchable.engine.play();
                return;
        }
    }

    /**
     * Sets the same fields as the first constructor, with payload and index in the opposite
     * parameter order.
     */
    public RenderTask(Object target, Object payload, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.index = index;
    }
}
