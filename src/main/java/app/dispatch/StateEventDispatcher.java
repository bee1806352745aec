package app.dispatch;

import app.util.ListenerRegistry;

/**
 * Reads the FrameState at dispatch time, so listeners see current values, not those at creation.
 * Kind picks the field and callback; any kind other than 0 to 7 reports the state alone.
 */
public final class StateEventDispatcher implements ListenerRegistry.ListenerEvent {
    public final int kind;
    public final FrameState player;

    public StateEventDispatcher(FrameState frameState, int kind) {
        this.kind = kind;
        this.player = frameState;
    }

    @Override
    public final void dispatch(Object target) {
        DiscoveryCallbacks.Listener listener = (DiscoveryCallbacks.Listener) target;
        switch (this.kind) {
            case 0:
                listener.onWidth(this.player.width);
                return;
            case 1:
                listener.onTitle(ListenerUtils.titleOf(this.player));
                return;
            case 2:
                listener.onHeight(this.player.height);
                return;
            case 3:
                listener.onMime(this.player.mime);
                return;
            case 4:
                listener.onLoad(this.player.mime);
                return;
            case 5:
                listener.onMixVolume(this.player.mix.volume);
                return;
            case 6:
                // getClass() throws on a null player before either callback runs.
                this.player.getClass();
                // onLoadingChanged always fires before onLoading receives the flag.
                listener.onLoadingChanged();
                listener.onLoading(this.player.loading);
                return;
            case 7:
                boolean active = this.player.active;
                listener.onStateChanged(this.player.state, active);
                return;
            default:
                listener.onStateUpdated(this.player.state);
                return;
        }
    }
}
