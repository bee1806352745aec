/*
 * Each session registers itself in the static sessions map under a random UUID when it is built.
 * start records the media and clears queued commands. It then either hands the media to the
 * attached PlaybackActivity or, unless an open is already in flight, invokes onOpen with the
 * session id. dispatch forwards sender commands to the attached activity. With no activity it
 * restarts the last media on PLAY, answers STOP with a stopped state, or queues up to 64 playback
 * commands. sendState turns a PlaybackState into JSON for onCommand; scheduleRelease resets the
 * session, and release also marks it released and unregisters it.
 */
package app.airplay;

import android.os.Handler;
import android.os.Looper;

import com.selvivia.dst.PlaybackActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONObject;

import app.player.PlaybackState;
import app.ui.DispatchTask;
import kotlin.jvm.functions.Function1;
import kotlin.Pair;
import kotlin.Unit;

/// A playback session that forwards sender commands to the attached
/// PlaybackActivity and queues them while no activity is attached.
public final class PlaybackSession {
    /// Every live session, keyed by its `id`.
    public static final LinkedHashMap<String, PlaybackSession> sessions = new LinkedHashMap<>();
    /**
     * Called by start with the session id to ask for a player screen; its exceptions propagate
     * after loading and current are rolled back.
     */
    public final Function1<String, Unit> onOpen;
    /**
     * Receives each state object built by sendState.
     */
    public final Function1<JSONObject, Unit> onCommand;
    /**
     * Random UUID string, also this session's key in sessions.
     */
    public final String id;
    /**
     * start and dispatch forward to it when it is non-null; detach clears it only if the same
     * instance detaches, so a stale activity cannot drop a newer one.
     */
    public PlaybackActivity activity;
    /// The media started last; a PLAY with nothing waiting starts it again.
    public ReceiverMedia pending;
    /// Whether the open request is out, so a second start does not open the
    /// screen twice.
    public boolean loading;
    /// The media waiting for a player while none is attached.
    public ReceiverMedia current;
    /// Commands that arrived while no player was attached. Capped at 64.
    public final ArrayList<Pair<String, JSONObject>> queue;
    /// Whether `release` ran; later starts fail and commands are ignored.
    public boolean released;
    /**
     * Bound to the main looper, so the delayed release runs on the UI thread.
     */
    public final Handler handler;
    /// Posted by `scheduleRelease` when the release is delayed.
    public final DispatchTask releaseTask;

    /**
     * Both methods iterate over a copied list of the sessions' values, so the map may change while
     * sessions are torn down without disturbing the loop.
     */
    public static final class SessionRegistry {
        public static void stopAll() {
            Iterator iterator = kotlin.collections.CollectionsKt.toList(PlaybackSession.sessions.values()).iterator();
            while (iterator.hasNext()) {
                ((PlaybackSession) iterator.next()).scheduleRelease(0L);
            }
        }

        /**
         * Compared by identity. scheduleRelease(0) clears each other session's media and queue and
         * closes its screen, but those sessions stay registered and are not marked released.
         */
        public static void stopOthers(PlaybackSession activeSession) {
            Iterable allSessions = kotlin.collections.CollectionsKt.toList(PlaybackSession.sessions.values());
            ArrayList others = new ArrayList<>();
            for (Object element : allSessions) {
                if ((PlaybackSession) element != activeSession) {
                    others.add(element);
                }
            }
            for (PlaybackSession session : (ArrayList<PlaybackSession>) others) {
                session.scheduleRelease(0L);
            }
        }
    }

    /** The delayed release (DLNA's name for it). */
    public final DispatchTask getProgressTask() {
        return releaseTask;
    }

    /** The media waiting for an activity, and the one being opened (DLNA's names for them). */
    public final ReceiverMedia getMediaItem() {
        // Returns pending, the media last passed to start, not current.
        return pending;
    }

    public final void setMediaItem(ReceiverMedia media) {
        pending = media;
    }

    public final ReceiverMedia getMediaInfo() {
        // Returns current, which is set while start waits for a player to attach.
        return current;
    }

    public final void setMediaInfo(ReceiverMedia media) {
        current = media;
    }

    /** The commands queued until an activity attaches (DLNA's name for it). */
    public final ArrayList<Pair<String, JSONObject>> getCommandQueue() {
        return queue;
    }

    /** Releases every session at once, as SessionRegistry.stopAll does. */
    public static void releaseAll() {
        // Goes through scheduleRelease(0), so sessions are reset and their screens closed but they
        // stay in the map and can start again; only release() unregisters one.
        SessionRegistry.stopAll();
    }

    public PlaybackSession(
            Function1<? super String, Unit> requestOpen,
            Function1<? super JSONObject, Unit> requestCommand) {
        this.onOpen = (Function1<String, Unit>) requestOpen;
        this.onCommand = (Function1<JSONObject, Unit>) requestCommand;
        String uuid = UUID.randomUUID().toString();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(uuid, "randomUUID().toString()");
        this.id = uuid;
        this.queue = new ArrayList<>();
        this.handler = new Handler(Looper.getMainLooper());
        // Built once, so removeCallbacks in start and scheduleRelease cancel the same instance
        // that postDelayed queued.
        this.releaseTask = new DispatchTask(16, this);
        // Registering here makes the session visible to SessionRegistry before start is ever
        // called.
        PlaybackSession.sessions.put(this.id, this);
    }

    public final void start(ReceiverMedia media) {
        // Precondition: not released; otherwise an IllegalStateException is thrown.
        if (!!this.released) {
            throw new IllegalStateException("Check failed.".toString());
        }
        // Cancels a delayed release first, so a start within the delay is not torn down
        // afterwards.
        this.handler.removeCallbacks(this.releaseTask);
        this.pending = media;
        // Commands queued for earlier media are dropped.
        this.queue.clear();
        PlaybackActivity playbackActivity = this.activity;
        // A finishing activity counts as absent: the media is parked in current and a new screen
        // is requested instead.
        if (playbackActivity != null && !playbackActivity.isFinishing()) {
            playbackActivity.showMedia(media);
            return;
        }
        this.current = media;
        // A start while an open is outstanding only replaces current and does not call onOpen
        // again.
        if (!this.loading) {
            this.loading = true;
            try {
                this.onOpen.invoke(this.id);
            } catch (Exception e) {
                // Rolls back so a later start can retry onOpen.
                this.loading = false;
                this.current = null;
                throw e;
            }
        }
    }

    /**
     * Returns whether the command was taken. Example: with no activity, media waiting and 64
     * entries queued, a 65th PAUSE returns false.
     */
    public final boolean dispatch(String name, JSONObject jsonMessage) {
        try {
            if (this.released) {
                return false;
            }
            PlaybackActivity playbackActivity = this.activity;
            if (playbackActivity != null) {
                return playbackActivity.dispatchMessage(name, jsonMessage);
            }
            // With no player and nothing waiting, PLAY restarts the media started last; it returns
            // false if there is none.
            if (this.current == null && kotlin.jvm.internal.Intrinsics.areEqual(name, "PLAY")) {
                ReceiverMedia media = this.pending;
                if (media == null) {
                    return false;
                }
                start(media);
                return true;
            }
            ReceiverMedia media2 = this.current;
            if (media2 == null) {
                return false;
            }
            if (kotlin.jvm.internal.Intrinsics.areEqual(name, "STOP")) {
                this.current = null;
                this.queue.clear();
                // Reports the stop through onCommand, tagged with the stopped media's playId and
                // item id.
                sendState(media2.playId, new PlaybackState(media2.item.id, "stopped", 1.0f));
                return true;
            }
            if (kotlin.collections.CollectionsKt.listOf(new String[] {"PLAY", "PAUSE", "SEEK", "SET_VOLUME", "SET_AUDIO_TRACK"}).contains(name)
                    && this.queue.size() < 64) {
                // Parsing the message text makes a separate copy, so later changes by the caller
                // do not reach the queued entry.
                this.queue.add(new Pair<>(name, new JSONObject(jsonMessage.toString())));
                return true;
            }
            return false;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final void detach(PlaybackActivity activity) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "activity");
        // Identity check, so detaching an activity that was already replaced leaves the new one
        // attached.
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    public final void sendState(String playId, PlaybackState state) {
        try {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(playId, "playId");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "state");
            // Once released, no state is reported.
            if (this.released) {
                return;
            }
            JSONObject json = new JSONObject().put("mediaId", state.id).put("playId", playId).put("state", state.state).put("positionMs", state.position).put("durationMs", state.duration).put("volume", Float.valueOf(state.volume)).put("bufferedMs", state.buffered).put("seekable", state.seekable);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(json, "JSONObject().put(\"mediaI\u2026eekable\", state.seekable)");
            this.onCommand.invoke(json);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Clears pending, loading, current and the queue at once, whatever the delay. Example:
     * scheduleRelease(5000) with an activity stops the player now and posts releaseTask for 5 s
     * later; with a zero or negative delay, or no activity, any attached activity is closed at
     * once.
     */
    public final void scheduleRelease(long afterMillis) {
        // Removing first keeps at most one delayed release pending.
        this.handler.removeCallbacks(this.releaseTask);
        this.pending = null;
        this.loading = false;
        this.current = null;
        this.queue.clear();
        if (afterMillis > 0) {
            PlaybackActivity playbackActivity = this.activity;
            if (playbackActivity != null) {
                playbackActivity.stopPlayer();
                this.handler.postDelayed(this.releaseTask, afterMillis);
                return;
            }
        }
        PlaybackActivity playbackActivity2 = this.activity;
        if (playbackActivity2 != null) {
            playbackActivity2.closePlayback();
        }
    }

    public final void release() {
        scheduleRelease(0L);
        // Marked after the reset, so later start calls throw and dispatch and sendState do
        // nothing.
        this.released = true;
        PlaybackSession.sessions.remove(this.id);
    }

    /// Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the erased type parameter is not checked at run time, so the throwable
        // propagates unchanged; callers write throw rethrow(...) only to satisfy the compiler.
        throw (T) thrown;
    }

}
