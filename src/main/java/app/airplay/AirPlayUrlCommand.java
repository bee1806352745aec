/*
 * Runs one URL-level playback command from the native bridge, after checking that the bridge and
 * session generation captured with it are still current. Seek and rate are forwarded to the
 * pending PlaybackSession as SEEK, PAUSE or PLAY messages, and stop tears playback down and
 * cancels the playback notification. Play and photo commands first validate the location and the
 * start value. They then stop every other cast, DLNA and receiver path, reset the shared playback
 * state, and start a fresh PlaybackSession under a random id. An exception on any of these paths
 * is logged, tears playback down, finishes the playback activity and shows a failure toast.
 */
package app.airplay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.selvivia.dst.AirPlayNative;
import com.selvivia.dst.CastService;
import com.selvivia.dst.PlaybackActivity;
import com.selvivia.dst.R;

import java.io.File;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONObject;

import app.player.Playable;
import app.settings.LanguageSettings;
import kotlin.jvm.internal.Ref.DoubleRef;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

public final class AirPlayUrlCommand implements Runnable {
    public final ObjectRef bridge;
    public final long sessionToken;
    public final int commandType;
    /**
     * Media URL for play, or a file URI for photos; seek, rate and stop do not read it.
     */
    public final String location;
    /**
     * Seconds for play and seek, or a fraction of the media when fraction is set; for rate, only
     * exactly zero means pause.
     */
    public final double value;
    /**
     * When set on a play command, value is a start fraction in 0..1 handed to the state handler
     * instead of a seek in seconds.
     */
    public final boolean fraction;

    @Override
    public final void run() {
        ObjectRef bridge = this.bridge;
        long sessionToken = this.sessionToken;
        int commandType = this.commandType;
        String location = this.location;
        double value = this.value;
        boolean fraction = this.fraction;
        Intrinsics.checkNotNullParameter(bridge, "$bridge");
        Intrinsics.checkNotNullParameter(location, "$location");
        AirPlayNative current = AirPlayPlayback.nativeBridge;
        Object element = bridge.element;
        if (element == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bridge");
            throw null;
        }
        // A stale command whose bridge or generation no longer matches is dropped silently,
        // without a log line.
        if (current == (AirPlayNative) element && AirPlayPlayback.generation == sessionToken) {
            Application application = AirPlayPlayback.application;
            Log.i("RpAirPlay",
                    new StringBuilder("URL command: type=").append(commandType).append(" value=").append(value).append(" fraction=")
                    .append(fraction).append(" active=").append(AirPlayPlayback.pendingCast != null).toString());
            // Set by whichever branch throws, so the single recovery block after the branches
            // handles all of them; each successful branch returns before reaching it.
            Exception error;
            // Types: 0 play URL, 1 seek, 2 rate, 3 stop, 4 show photo
            if (commandType != 0 && commandType != 4) {
                if (commandType != 1) {
                    if (commandType != 2) {
                        if (commandType != 3) {
                            // Any other type, negative or above 4, ends here with no effect.
                            return;
                        }
                        try {
                            // Stop uses teardown(false), the same call the failure path makes,
                            // then removes the playback notification through the application
                            // context.
                            AirPlayPlayback.teardown(false);
                            int zero = CastService.ZERO;
                            Application app = AirPlayPlayback.application;
                            if (app == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("app");
                                throw null;
                            }
                            CastService.Notifications.cancelPlaybackNotification(app);
                            return;
                        } catch (Exception e) {
                            error = e;
                        }
                    } else {
                        try {
                            PlaybackSession session = AirPlayPlayback.pendingCast;
                            if (session != null) {
                                // Any nonzero rate resumes: a rate of 0.5 is sent as PLAY, and
                                // only 0.0 is sent as PAUSE.
                                session.dispatch(value == 0.0 ? "PAUSE" : "PLAY", new JSONObject());
                            }
                            return;
                        } catch (Exception e) {
                            error = e;
                        }
                    }
                } else {
                    try {
                        PlaybackSession session = AirPlayPlayback.pendingCast;
                        if (session != null) {
                            // Seconds become whole milliseconds by truncation: 12.3456 s is sent
                            // as 12345.
                            JSONObject seek = new JSONObject().put("positionMs", (long) (value * 1000));
                            Intrinsics.checkNotNullExpressionValue(seek, "JSONObject().put(\"positi\u2026 (value * 1000).toLong())");
                            session.dispatch("SEEK", seek);
                        }
                        return;
                    } catch (Exception e) {
                        error = e;
                    }
                }
            } else {
                try {
                    Uri url = Uri.parse(location);
                    boolean photo = commandType == 4;
                    if (photo) {
                        Context app = AirPlayPlayback.application;
                        if (app == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("app");
                            throw null;
                        }
                        File filesDir = app.getFilesDir();
                        File root = new File(filesDir, "airplay-photos").getCanonicalFile();
                        // Photos must be files directly inside the app's photo directory
                        boolean accepted;
                        if (Intrinsics.areEqual(url.getScheme(), "file")) {
                            String path = url.getPath();
                            // A file URI without a path throws here and ends in the failure
                            // handling below.
                            Intrinsics.checkNotNull(path);
                            accepted = Intrinsics.areEqual(new File(path).getCanonicalFile().getParentFile(), root);
                        } else {
                            accepted = false;
                        }
                        if (!accepted) {
                            // Each rejection throws IllegalArgumentException, so it is handled
                            // like any other playback error.
                            String message = "Failed requirement.".toString();
                            throw new IllegalArgumentException(message);
                        }
                    } else {
                        // Remote media must be a bounded http(s) URL with a host and no user info
                        boolean accepted;
                        // A location longer than 8192 characters, or with any scheme other than
                        // http or https (including none), is refused before the host is examined.
                        if (location.length() <= 8192 && CollectionsKt.listOf(new String[]{"http", "https"}).contains(url.getScheme())) {
                            String host = url.getHost();
                            accepted = host != null && !StringsKt.isBlank(host) && url.getUserInfo() == null;
                        } else {
                            accepted = false;
                        }
                        if (!accepted) {
                            String message = "Failed requirement.".toString();
                            throw new IllegalArgumentException(message);
                        }
                    }
                    // The start value must be finite and non-negative, and no more than 1.0 when
                    // it is a fraction: 1.5 with fraction set fails, while 1.5 seconds without it
                    // passes.
                    if (!(!Double.isInfinite(value) && !Double.isNaN(value) && value >= 0.0 && (!fraction || value <= 1.0))) {
                        String message = "Failed requirement.".toString();
                        throw new IllegalArgumentException(message);
                    }
                    // Before the new session starts, every other playback path is stopped: this
                    // component's own playback, CastManager, DLNA, all receiver sessions and any
                    // CastActivity that is still playing.
                    AirPlayPlayback.teardown(true);
                    AirPlayPlayback.stop(true);
                    CastManager.reset(CastManager.INSTANCE);
                    DlnaController.stop();
                    LinkedHashMap sessions = PlaybackSession.sessions;
                    PlaybackSession.SessionRegistry.stopAll();
                    Object previous = DlnaController.activity.get();
                    CastActivity castActivity;
                    if (previous instanceof CastActivity) {
                        castActivity = (CastActivity) previous;
                    } else {
                        castActivity = null;
                    }
                    if (castActivity != null) {
                        castActivity.stopPlayback();
                    }
                    // The same random id is stored as currentLocation, passed to the state handler
                    // and used as the media id of both the Playable and the ReceiverMedia.
                    String id = UUID.randomUUID().toString();
                    Intrinsics.checkNotNullExpressionValue(id, "randomUUID().toString()");
                    AirPlayPlayback.currentLocation = id;
                    AirPlayNative nativeBridge = AirPlayPlayback.nativeBridge;
                    if (nativeBridge != null) {
                        // The native side's playback values are reset to a zeroed array before the
                        // new session starts.
                        nativeBridge.setPlayback(new double[7]);
                    }
                    AirPlayPlayback.streamReady = false;
                    AirPlayPlayback.flushing = false;
                    ArrayDeque<?> pendingPackets = AirPlayPlayback.pendingPackets;
                    // The queue and its size are cleared under the same lock that deferred events
                    // take, so no event check runs halfway through the reset.
                    synchronized (pendingPackets) {
                        pendingPackets.clear();
                        AirPlayPlayback.pendingSize = null;
                    }
                    ObjectRef<String> stateRef = new ObjectRef<>();
                    stateRef.element = "";
                    DoubleRef startPosition = new DoubleRef();
                    // A fractional start goes to the state handler as the start position; a start
                    // in seconds is applied later by a SEEK, so here it stays 0.0.
                    startPosition.element = fraction ? value : 0.0;
                    PlaybackTokenHandler tokenHandler = PlaybackTokenHandler.INSTANCE;
                    UrlPlaybackStateHandler stateHandler = new UrlPlaybackStateHandler(id, stateRef, startPosition);
                    // The session becomes pendingCast at once, so seek and rate commands that
                    // follow reach it.
                    PlaybackSession session = AirPlayPlayback.pendingCast = new PlaybackSession(tokenHandler, stateHandler);
                    String mimeType;
                    if (photo) {
                        mimeType = "image/jpeg";
                    } else {
                        String path = url.getPath();
                        // Paths ending in .m3u8, in any letter case, get the playlist type; every
                        // other path, even .mkv, is labelled video/mp4, and photos are always
                        // image/jpeg.
                        mimeType = StringsKt.endsWith(path == null ? "" : path, ".m3u8", true) ? "application/vnd.apple.mpegurl"
                                : "video/mp4";
                    }
                    // Photos get zero duration and are not seekable; URL media gets 5000 ms and is
                    // seekable.
                    long durationMs = photo ? 0L : 5000L;
                    boolean seekable = !photo;
                    Playable item = new Playable(id, location, mimeType, durationMs, null, null, seekable, seekable, seekable, null, 560);
                    String name;
                    if (photo) {
                        LinkedHashMap<String, Integer> languages = LanguageSettings.supportedLanguages;
                        Application app = AirPlayPlayback.application;
                        if (app == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("app");
                            throw null;
                        }
                        name = LanguageSettings.createLocalizedContext(app).getString(R.string.airplay_photo);
                    } else {
                        // Videos are titled by their last path segment, or get an empty title when
                        // the URL has no path.
                        name = url.getLastPathSegment();
                        if (name == null) {
                            name = "";
                        }
                    }
                    Intrinsics.checkNotNullExpressionValue(name, "if (photo) { AppPreferen\u2026stPathSegment.orEmpty() }");
                    session.start(new ReceiverMedia(item, id, name, ""));
                    // A start in seconds is applied only after start() and only when it is
                    // positive; for example, value 30 sends a SEEK to 30000 ms.
                    if (!fraction && value > 0.0) {
                        JSONObject seek = new JSONObject().put("positionMs", (long) (value * 1000));
                        Intrinsics.checkNotNullExpressionValue(seek, "JSONObject().put(\"positi\u2026 (value * 1000).toLong())");
                        session.dispatch("SEEK", seek);
                    }
                    return;
                } catch (Exception e) {
                    error = e;
                }
            }
            // Recovery tears down with false, finishes the playback activity if it is still
            // referenced, drops that reference, and shows a localized failure toast.
            Log.e("RpAirPlay", "URL playback failed", error);
            AirPlayPlayback.teardown(false);
            Activity activity = (PlaybackActivity) AirPlayPlayback.activityRef.get();
            if (activity != null) {
                activity.finish();
            }
            AirPlayPlayback.activityRef.clear();
            LinkedHashMap<String, Integer> languages = LanguageSettings.supportedLanguages;
            Application app = AirPlayPlayback.application;
            if (app == null) {
                Intrinsics.throwUninitializedPropertyAccessException("app");
                throw null;
            }
            Toast.makeText(LanguageSettings.createLocalizedContext(app), R.string.airplay_play_failed, Toast.LENGTH_LONG).show();
        }
    }

    /** The Kotlin callers hand over the bridge itself. */
    public AirPlayUrlCommand(AirPlayNative bridge, long sessionToken, int commandType, String location, double value, boolean fraction) {
        this(AirPlayStartTask.ref(bridge), sessionToken, commandType, location, value, fraction);
    }

    public AirPlayUrlCommand(ObjectRef bridge, long sessionToken, int commandType, String location, double value, boolean fraction) {
        this.bridge = bridge;
        this.sessionToken = sessionToken;
        this.commandType = commandType;
        this.location = location;
        this.value = value;
        this.fraction = fraction;
    }
}
