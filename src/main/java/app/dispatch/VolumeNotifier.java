package app.dispatch;

import app.util.ListenerRegistry;

/**
 * Carries a single volume value to each listener's onVolume callback.
 */
public final class VolumeNotifier implements ListenerRegistry.ListenerEvent {
    public final float volume;

    public VolumeNotifier(float volume) {
        this.volume = volume;
    }

    @Override
    public final void dispatch(Object listener) {
        ((DiscoveryCallbacks.Listener) listener).onVolume(this.volume);
    }
}
