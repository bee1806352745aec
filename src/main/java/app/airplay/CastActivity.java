/*
 * Runs the receiving side of casting inside the hub screen. buildContent stacks a hidden transfers
 * list and a player panel in the hub's content column, and the hub callbacks switch between the
 * two. Each incoming packet goes through onMessage. The cast feature and the cast manager may
 * claim it first. Load packets become ReceiverMedia played on the shared player, and any other
 * packet goes to the panel as a command. The panel, holder and transfers fields stay null until
 * buildContent runs, so the methods that need them throw the uninitialized-property error if
 * called earlier.
 */
package app.airplay;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selvivia.dst.R;

import org.json.JSONObject;

import app.discovery.HubActivityBase;
import app.discovery.ReceiveStorage;
import app.player.PlaybackControlView;
import app.transfer.CastFeature;

public abstract class CastActivity extends HubActivityBase {
    public final String message;
    public final int message3;
    public final int titleRes;
    /**
     * Set after a load has entered fullscreen automatically. It is cleared on unpairing, on a
     * loaded state and by the playback settings callback, so automatic fullscreen fires again only
     * after one of those.
     */
    public boolean autoFullscreenShown;
    public PlaybackControlView panel;
    public FrameLayout holder;
    public app.airplay.PlaybackSettings.SwitchablePlayer player;
    public TransfersView transfers;
    /**
     * Play id of the media on the player, or "" when nothing is loaded. Each load packet sets it,
     * and stop, unpair and destroy clear it.
     */
    public String currentPlayId = "";
    public String currentTitle = "";
    public long lastUpdate;
    /**
     * Lazy so the preferences are first opened when onMessage reads them, not in the constructor,
     * which runs before the activity has a context to open them with.
     */
    public final kotlin.Lazy playbackPrefs;

    public CastActivity() {
        message = "dst";
        message3 = R.drawable.selvivia_dst_logo;
        titleRes = R.string.app_dst_name;
        // Lazily opens the "playback" preferences
        final class PlaybackPreferences extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

            PlaybackPreferences() {
                super(0);
            }
            @Override // kotlin.jvm.functions.Function0
            public final Object invoke() {
                return CastActivity.this.getSharedPreferences("playback", 0);
            }
        }
        playbackPrefs = kotlin.LazyKt.lazy(new PlaybackPreferences());
    }

    /**
     * Stops the player if it has been built and clears the play id, but leaves autoFullscreenShown
     * unchanged. It throws if buildContent has not yet created the panel.
     */
    public final void stopPlayback() {
        app.airplay.PlaybackSettings.SwitchablePlayer player = this.player;
        if (player != null) {
            player.stop();
        }
        currentPlayId = "";
        PlaybackControlView panel = this.panel;
        if (panel == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("panel");
            throw null;
        }
        panel.exitFullscreen();
    }

    /**
     * The player is created before the panel because the panel is built around it. The holder goes
     * below the transfers list in the column, and the progress reporter is attached last.
     */
    @Override
    public final void buildContent() {
        TransfersView transfersView = new TransfersView(this);
        // GONE until a loaded state shows it.
        transfersView.setVisibility(8);
        transfers = transfersView;
        ViewGroup stackViews = this.getStackViews();
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        stackViews.addView(transfers, new LinearLayout.LayoutParams(-1, -2));
        // Stream 3 is the music stream, so the volume keys change media volume while this screen
        // is in front.
        this.setVolumeControlStream(3);
        player = new PlaybackSettings.SwitchablePlayer(this);
        panel = new PlaybackControlView(this, player, true, 20);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(panel);
        holder = frameLayout;
        ViewGroup contentViews = this.getStackViews();
        contentViews.addView(holder, new LinearLayout.LayoutParams(-1, -2));
        player.stateListener = new PlaybackProgressReporter(this);
    }

    /** The hub's content column, where the transfers, the player and the settings go. */
    public final LinearLayout getStackViews() {
        return getContent();
    }

    @Override
    public final int getTitleRes() {
        return titleRes;
    }

    public final int getLogoRes() {
        return message3;
    }

    public final String getAppKey() {
        return message;
    }

    @Override
    public final int getIconRes() {
        return getLogoRes();
    }

    @Override
    public final String getRole() {
        return getAppKey();
    }

    /**
     * Keeps the cast session only while it matches the paired state. When paired, the expected id
     * is the last state's sessionId (optString gives "" if it is absent); otherwise it is null. A
     * paired state with sessionId a and an active session b stops the session. Unpaired with no
     * active session compares null with null and leaves things alone.
     */
    @Override
    public final void onPairingChanged(boolean z) {
        JSONObject state;
        String sessionId;
        if (z && (state = lastState) != null) {
            sessionId = state.optString("sessionId");
        } else {
            sessionId = null;
        }
        CastManager.INSTANCE.getClass();
        CastSession castSession = CastManager.activeSession;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(castSession != null ? castSession.sessionId : null, sessionId)) {
            CastManager.stopSession(null);
        }
        // On unpairing, a player that has been built is stopped and fullscreen is left. A null
        // player means buildContent has not run, so there is nothing to stop.
        if (!z) {
            app.airplay.PlaybackSettings.SwitchablePlayer player = this.player;
            if (player != null) {
                currentPlayId = "";
                player.stop();
                autoFullscreenShown = false;
                PlaybackControlView panel = this.panel;
                if (panel == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("panel");
                    throw null;
                }
                panel.exitFullscreen();
            }
        }
    }

    /**
     * A loaded state swaps the player back out for the transfers list. Fullscreen is left and the
     * auto-fullscreen flag is reset, so the next load may enter fullscreen again. Then the holder
     * is hidden and the transfers view is shown and refreshed from the state.
     */
    @Override
    public final void onStateLoaded(JSONObject jSONObject) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jSONObject, "state");
        PlaybackControlView panel = this.panel;
        if (panel == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("panel");
            throw null;
        }
        panel.exitFullscreen();
        autoFullscreenShown = false;
        FrameLayout holder = this.holder;
        if (holder == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("holder");
            throw null;
        }
        holder.setVisibility(8);
        TransfersView transfers = this.transfers;
        if (transfers == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("transfers");
            throw null;
        }
        transfers.setVisibility(0);
        transfers.updateTransfer(jSONObject);
    }

    /**
     * Returns whether the packet was handled. A non-null answer from either earlier handler ends
     * the call. payload is read before the type is checked, so a packet without one throws even
     * for commands. The JSONException and the IllegalArgumentException from rejected media are
     * rethrown unchanged through sneakyThrow.
     */
    @Override
    public final boolean onMessage(JSONObject jSONObject) {
        try {
            Boolean result = CastFeature.handleOpenUrl(this, jSONObject);
            if (result != null) {
                return result;
            }
            CastManager.INSTANCE.getClass();
            Boolean castResult = CastManager.handleMessage(this, jSONObject, lastState);
            if (castResult != null) {
                return castResult;
            }
            JSONObject jSONObject2 = jSONObject.getJSONObject("payload");
            // All three load types need a paired state. Without lastState the packet is refused
            // with false, even for OPEN_STREAM and LOAD_REMOTE, whose media never read it.
            if (kotlin.collections.CollectionsKt.listOf(new String[]{"LOAD", "OPEN_STREAM", "LOAD_REMOTE"}).contains(jSONObject.getString("type"))) {
                JSONObject jSONObject3 = lastState;
                if (jSONObject3 == null) {
                    return false;
                }
                // OPEN_STREAM validates a free stream URL, LOAD_REMOTE a remote storage entry, and
                // LOAD a URL tied to the state's fingerprint and remote host. A rejected payload
                // throws here, before any other output is stopped.
                app.airplay.ReceiverMedia receiverMediaFromLoad = kotlin.jvm.internal.Intrinsics.areEqual(jSONObject.getString("type"), "OPEN_STREAM") ? ReceiverMedia.Factory.fromOpenStream(jSONObject2) : kotlin.jvm.internal.Intrinsics.areEqual(jSONObject.getString("type"), "LOAD_REMOTE") ? ReceiverMedia.Factory.fromRemoteStorage(jSONObject2) : ReceiverMedia.Factory.fromLoad(jSONObject2, jSONObject3);
                // The cast session and DlnaController are stopped, and
                // AirPlayPlayback.restartIfIdle is called, before the local player takes the new
                // media.
                CastManager.stopSession(null);
                app.airplay.AirPlayPlayback.restartIfIdle();
                DlnaController.stop();
                TransfersView transfers = this.transfers;
                if (transfers == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("transfers");
                    throw null;
                }
                transfers.setVisibility(8);
                FrameLayout holder = this.holder;
                if (holder == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("holder");
                    throw null;
                }
                holder.setVisibility(0);
                // The title is cleared. For OPEN_STREAM the name shown is the normalized URL and
                // details are empty.
                currentPlayId = receiverMediaFromLoad.playId;
                currentTitle = "";
                PlaybackControlView panel = this.panel;
                if (panel == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("panel");
                    throw null;
                }
                panel.setMediaInfo(receiverMediaFromLoad.name, receiverMediaFromLoad.details);
                app.airplay.PlaybackSettings.SwitchablePlayer player = this.player;
                if (player == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("player");
                    throw null;
                }
                player.load(receiverMediaFromLoad.item);
                // Automatic fullscreen needs the autoFullscreen preference (false by default) and
                // happens only on the first load after a reset. Later loads keep whatever
                // fullscreen state the user chose.
                if (!autoFullscreenShown && ((SharedPreferences) playbackPrefs.getValue()).getBoolean("autoFullscreen", false)) {
                    panel.enterFullscreen();
                    autoFullscreenShown = true;
                }
                return true;
            }
            // Any other type is a playback command, and the panel's answer becomes the result.
            PlaybackControlView playbackControlView = panel;
            if (playbackControlView == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("panel");
                throw null;
            }
            String type = jSONObject.getString("type");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(type, "packet.getString(\"type\")");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(jSONObject2, "payload");
            return playbackControlView.handleCommand(type, jSONObject2);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Registers four settings sections in this order: cast, file, playback, webpage. Each action
     * adds its controls to the content column when addSettingsSection invokes it. The cast section
     * receives LayoutMarginSettings for its layout parameters. The playback section receives
     * ClearAutoFullscreen, which resets the auto-fullscreen flag when called.
     */
    @Override
    public final void addExtraSections() {
        final class CastSettingsAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

            CastSettingsAction() {
                super(0);
            }
            @Override // kotlin.jvm.functions.Function0
            public final Object invoke() {
                CastActivity activity = CastActivity.this;
                CastFeature.addCastSettings(activity, activity.getStackViews(), new LayoutMarginSettings(activity));
                return kotlin.Unit.INSTANCE;
            }
        }
        this.addSettingsSection(R.string.cast_settings, new CastSettingsAction());
        final class FileSettingsAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

            FileSettingsAction() {
                super(0);
            }
            @Override // kotlin.jvm.functions.Function0
            public final Object invoke() {
                CastActivity activity = CastActivity.this;
                LinearLayout layout = activity.getStackViews();
                ReceiveStorage.addFileSettings(activity, layout);
                return kotlin.Unit.INSTANCE;
            }
        }
        this.addSettingsSection(R.string.file_settings, new FileSettingsAction());
        final class PlaybackSettingsAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

            PlaybackSettingsAction() {
                super(0);
            }
            @Override // kotlin.jvm.functions.Function0
            public final Object invoke() {
                CastActivity activity = CastActivity.this;
                PlaybackSettings.addPlaybackSettings(activity, activity.getStackViews(), new ClearAutoFullscreen(activity), 4);
                return kotlin.Unit.INSTANCE;
            }
        }
        this.addSettingsSection(R.string.playback_settings, new PlaybackSettingsAction());
        final class WebpageSettingsAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

            WebpageSettingsAction() {
                super(0);
            }
            @Override // kotlin.jvm.functions.Function0
            public final Object invoke() {
                CastActivity activity = CastActivity.this;
                CastFeature.addWebpageSettings(activity, activity.getStackViews());
                return kotlin.Unit.INSTANCE;
            }
        }
        this.addSettingsSection(R.string.webpage_settings, new WebpageSettingsAction());
    }

    /**
     * Every result reaches ReceiveStorage with its request and result codes after the base class
     * has seen it, whatever the request was.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ReceiveStorage.handlePickerResult(this, requestCode, resultCode, data);
    }

    /**
     * Back first leaves fullscreen when exitFullscreen reports true. Only a press outside
     * fullscreen reaches the default handling.
     */
    @Override
    public final void onBackPressed() {
        PlaybackControlView panel = this.panel;
        if (panel == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("panel");
            throw null;
        }
        if (panel.exitFullscreen()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The cast manager and the player are released before the base teardown. The player can still
     * be null here if buildContent never ran.
     */
    @Override
    public final void onDestroy() {
        CastManager castManager = CastManager.INSTANCE;
        CastManager.releaseFor(castManager);
        this.currentPlayId = "";
        app.airplay.PlaybackSettings.SwitchablePlayer player = this.player;
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    // Rethrows checked exceptions from the JSON and URI calls without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original Throwable leave as is. The RuntimeException return
        // type only lets callers write throw in front of the call, which never returns.
        throw (T) thrown;
    }
}
