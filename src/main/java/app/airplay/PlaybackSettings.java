/*
 * Builds the player settings rows and supplies SwitchablePlayer, a PlayerBackend that delegates to
 * an ExoMediaPlayer or a SystemPlayer chosen by the "player" key in the "playback" preferences.
 * The choice row writes that key through PlayerChoiceSaver, and the optional switch hands its
 * changes to AutoFullscreenListener. SwitchablePlayer reads the key again on every load and swaps
 * engines when it differs, so a new choice takes effect with the next item. The player keeps its
 * own view container, a generation counter and a released flag that turns most control calls into
 * no-ops.
 */
package app.airplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.selvivia.dst.R;

import java.util.List;
import java.util.WeakHashMap;

import app.player.AudioTrackOption;
import app.player.ExoMediaPlayer;
import app.player.NoOpCallbacks;
import app.player.Playable;
import app.player.PlaybackState;
import app.player.PlayerBackend;
import app.player.SystemPlayer;
import app.settings.BaseActivity;
import app.ui.ChoiceRows;
import kotlin.Unit;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import mirror.decode.FpsCounter;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.collections.CollectionsKt;
import views.EngineKinds;
import app.util.DialogFactory;

public final class PlaybackSettings {

    // Bit 4 of defaults adds the auto-fullscreen switch, bit 8 replaces the callback with a no-op.
    public static void addPlayerSettings(BaseActivity context, LinearLayout body, Function0 fullscreenCallback, int defaults) {
        Function0 fullscreenChanged = fullscreenCallback;
        // Only these two bits are read and the others are ignored; for example, defaults 12 shows
        // the switch and drops fullscreenCallback.
        int showAutoFullscreen = (defaults & 4) != 0 ? 1 : 0;
        if ((defaults & 8) != 0) {
            fullscreenChanged = NoOpCallbacks.noOpAction;
        }
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(fullscreenChanged, "fullscreenChanged");
        SharedPreferences sharedPreferences = context.getSharedPreferences("playback", 0);
        // The saved value maps to a row index: "system" selects index 1, and anything else,
        // including a missing key, selects 0, the same indexes PlayerChoiceSaver translates back.
        ChoiceRows.choice(body, R.string.player_label,
                CollectionsKt.listOf(new String[]{context.getString(R.string.player_exo), context.getString(R.string.player_system)}),
                (Intrinsics.areEqual(context.getSharedPreferences("playback", 0).getString("player", "exo"), "system") ? 2 : 1) == 2 ? 1
                : 0, new ChoiceMarginSetter(context), new PlayerChoiceSaver(sharedPreferences));
        if (showAutoFullscreen != 0) {
            Switch autoFullscreen = new Switch(context);
            autoFullscreen.setText(R.string.auto_fullscreen);
            autoFullscreen.setTextColor(context.getResources().getColor(R.color.selvivia_settings_label));
            autoFullscreen.setTextSize(0, context.getResources().getDimension(R.dimen.sp16));
            WeakHashMap<TextView, DialogFactory.DialogStyle> styles = DialogFactory.styles;
            Resources resources = context.getResources();
            Intrinsics.checkNotNullExpressionValue(resources, "context.resources");
            autoFullscreen.setMinimumHeight(resources.getDimensionPixelSize(R.dimen.dp56));
            // The switch starts from the stored autoFullscreen value, which is false when unset.
            autoFullscreen.setChecked(sharedPreferences.getBoolean("autoFullscreen", false));
            autoFullscreen.setOnCheckedChangeListener(new AutoFullscreenListener(sharedPreferences, fullscreenChanged));
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            body.addView(autoFullscreen, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Same as addPlayerSettings, called with identical arguments.
     */
    public static void addPlaybackSettings(BaseActivity context, LinearLayout body, Function0 fullscreenCallback, int defaults) {
        addPlayerSettings(context, body, fullscreenCallback, defaults);
    }

    /**
     * getView returns the same FrameLayout across engine swaps, and each engine's view is placed
     * inside it.
     */
    public static final class SwitchablePlayer implements PlayerBackend {
        public boolean released;
        public Playable currentItem;
        /**
         * Incremented by load, stop and release.
         */
        public int generation;
        public long positionMs;
        public final Context context;
        public final FrameLayout container;
        /**
         * Holds a single listener: addStateListener replaces it rather than adding one, and
         * release sets ReleasedStateListener.
         */
        public Function1<? super PlaybackState, Unit> stateListener;
        public int engineType;
        public PlayerBackend engine;
        public final Handler mainHandler;
        public boolean playing;

        public SwitchablePlayer(Context context) {
            super();
            Intrinsics.checkNotNullParameter(context, "context");
            this.context = context;
            this.container = new FrameLayout(context);
            this.stateListener = DefaultStateListener.INSTANCE;
            // Engine kinds: 1 = ExoPlayer, 2 = system player
            int engineKind;
            if (Intrinsics.areEqual(context.getSharedPreferences("playback", 0).getString("player", "exo"), "system")) {
                engineKind = 2;
            } else {
                engineKind = 1;
            }
            this.engineType = engineKind;
            // EngineKinds.ordinal maps the kind to a branch: ordinal 0 builds ExoMediaPlayer, 1
            // builds SystemPlayer, and any other value throws.
            int ordinal = EngineKinds.ordinal(engineKind);
            PlayerBackend backend;
            if (ordinal != 0) {
                if (ordinal != 1) {
                    throw new NoWhenBranchMatchedException();
                }
                backend = new SystemPlayer(context);
            } else {
                backend = new ExoMediaPlayer(context);
            }
            this.engine = backend;
            this.mainHandler = new Handler(Looper.getMainLooper());
            this.playing = true;
            this.container.addView(this.engine.getView(), new FrameLayout.LayoutParams(-1, -1));
            PlayerBackend engine = this.engine;
            // Engine updates go to a PlaybackStateHandler that holds both this player and the
            // engine it belongs to.
            engine.addStateListener(new PlaybackStateHandler(this, engine));
        }

        @Override
        public final void load(Playable currentItem) {
            Intrinsics.checkNotNullParameter(currentItem, "item");
            // After release, load does nothing and leaves the generation unchanged.
            if (this.released) {
                return;
            }
            int generation = this.generation;
            int engineKind = 1;
            this.generation = generation + 1;
            this.currentItem = currentItem;
            // Position resets to 0 and playing resets to true for each new item.
            this.positionMs = 0L;
            this.playing = true;
            Context context = this.context;
            Intrinsics.checkNotNullParameter(context, "context");
            // The preference is read again on each load; for example, with engineType 1 and a
            // saved "system", the kind becomes 2 and switchEngine(2) runs before the item loads.
            if (Intrinsics.areEqual(context.getSharedPreferences("playback", 0).getString("player", "exo"), "system")) {
                engineKind = 2;
            }
            if (engineKind != this.engineType) {
                this.switchEngine(engineKind);
            }
            this.engine.load(currentItem);
        }

        /**
         * The old engine gets a no-op listener before it is released, and its view is removed
         * before the new view is added, so the container ends up holding only the new engine's
         * view.
         */
        public final void switchEngine(int engineType) {
            this.engine.addStateListener(NoOpPlaybackListener.INSTANCE);
            this.engine.release();
            ViewGroup container = this.container;
            container.removeAllViews();
            this.engineType = engineType;
            Context context = this.context;
            Intrinsics.checkNotNullParameter(context, "context");
            // Valid kinds are 1 and 2: 0 throws a NullPointerException, kind - 1 selects the
            // branch (0 gives ExoMediaPlayer, 1 gives SystemPlayer), and any other value throws
            // NoWhenBranchMatchedException.
            if (engineType == 0) {
                throw null;
            }
            int n = engineType - 1;
            PlayerBackend backend;
            if (n != 0) {
                if (n != 1) {
                    throw new NoWhenBranchMatchedException();
                }
                backend = new SystemPlayer(context);
            } else {
                backend = new ExoMediaPlayer(context);
            }
            this.engine = backend;
            container.addView(backend.getView(), new FrameLayout.LayoutParams(-1, -1));
            PlayerBackend engine = this.engine;
            engine.addStateListener(new PlaybackStateHandler(this, engine));
        }

        @Override
        public final void release() {
            // A second release returns at once.
            if (this.released) {
                return;
            }
            this.released = true;
            ++this.generation;
            this.currentItem = null;
            // Drops every pending callback and message posted through this player's own
            // main-thread handler.
            this.mainHandler.removeCallbacksAndMessages(null);
            // Both the engine and this player are given listeners that ignore every state.
            this.engine.addStateListener(DetachedStateListener.INSTANCE);
            this.engine.release();
            this.stateListener = ReleasedStateListener.INSTANCE;
        }

        @Override
        public final String getAudioTrackId() {
            // Queries like this one delegate without a released check, so after release they reach
            // the released engine.
            return this.engine.getAudioTrackId();
        }

        @Override
        public final void addStateListener(Function1<? super PlaybackState, Unit> stateListener) {
            this.stateListener = stateListener;
        }

        @Override
        public final boolean isReady() {
            return this.engine.isReady();
        }

        @Override
        public final void play() {
            if (!this.released) {
                this.playing = true;
                this.engine.play();
            }
        }

        @Override
        public final void pause() {
            if (!this.released) {
                this.playing = false;
                this.engine.pause();
            }
        }

        @Override
        public final void setVolume(float n) {
            if (!this.released) {
                this.engine.setVolume(n);
            }
        }

        @Override
        public final FpsCounter.Snapshot getRenderer() {
            return this.engine.getRenderer();
        }

        @Override
        public final void seekTo(long positionMs) {
            if (!this.released) {
                long positionMs2;
                // Negative positions are clamped to 0: seekTo(-500) seeks to 0 and stores 0.
                if (positionMs >= 0L) {
                    positionMs2 = positionMs;
                } else {
                    positionMs2 = 0L;
                }
                this.positionMs = positionMs2;
                this.engine.seekTo(positionMs2);
            }
        }

        @Override
        public final View getView() {
            return this.container;
        }

        @Override
        public final List<AudioTrackOption> getAudioTracks() {
            return this.engine.getAudioTracks();
        }

        @Override
        public final boolean selectAudioTrack(String s) {
            // Returns false after release without asking the engine.
            return !this.released && this.engine.selectAudioTrack(s);
        }

        @Override
        public final PlaybackState getState() {
            return this.engine.getState();
        }

        @Override
        public final void stop() {
            if (!this.released) {
                // Like load, stop increments the generation and resets the position, but it keeps
                // currentItem.
                ++this.generation;
                this.playing = false;
                this.positionMs = 0L;
                this.engine.stop();
            }
        }

        /**
         * Initial listener, which ignores every state until addStateListener replaces it.
         */
        public static final class DefaultStateListener extends Lambda implements Function1 {
            public static final DefaultStateListener INSTANCE = new DefaultStateListener();

            DefaultStateListener() {
                super(1);
            }

            @Override
            public final Object invoke(Object o) {
                Intrinsics.checkNotNullParameter((PlaybackState) o, "it");
                return Unit.INSTANCE;
            }
        }

        /**
         * Installed on the engine during release.
         */
        public static final class DetachedStateListener extends Lambda implements Function1 {
            public static final DetachedStateListener INSTANCE = new DetachedStateListener();

            DetachedStateListener() {
                super(1);
            }

            @Override
            public final Object invoke(Object o) {
                Intrinsics.checkNotNullParameter((PlaybackState) o, "it");
                return Unit.INSTANCE;
            }
        }

        /**
         * Installed as this player's listener on release; a later addStateListener can still
         * replace it.
         */
        public static final class ReleasedStateListener extends Lambda implements Function1 {
            public static final ReleasedStateListener INSTANCE = new ReleasedStateListener();

            ReleasedStateListener() {
                super(1);
            }

            @Override
            public final Object invoke(Object o) {
                Intrinsics.checkNotNullParameter((PlaybackState) o, "it");
                return Unit.INSTANCE;
            }
        }
    }
}
