package app.dispatch;

import app.util.ListenerRegistry;

/**
 * Carries one int to a listener. The target must be a FrameState for kinds 0 and 1 and a
 * PlayerInfo for any other kind.
 */
public final class IntEventDispatcher implements ListenerRegistry.ListenerEvent {
    public final int kind;
    public final Object target;
    public final int value;

    public IntEventDispatcher(int value, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void dispatch(Object listener) {
        int kind = this.kind;
        int value = this.value;
        Object target = this.target;
        switch (kind) {
            case 0:
                FrameState frameState = (FrameState) target;
                MediaTimeline timeline = frameState.timeline;
                ((DiscoveryCallbacks.Listener) listener).onValue(value);
                return;
            case 1:
                FrameState currentState = (FrameState) target;
                ((DiscoveryCallbacks.Listener) listener).onState(value, currentState.active);
                return;
            default:
                ((DiscoveryCallbacks.Listener) listener).onInfo((PlayerInfo) target, value);
                return;
        }
    }
}
