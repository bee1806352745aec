/*
 * Event for an ExoPlayer ListenerSet that passes one fixed volume, captured at construction, to
 * each listener's onVolumeChanged.
 */
package app.dispatch;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.ListenerSet;

public final class VolumeNotifier implements ListenerSet.Event<Player.Listener> {
    public final float volume;

    public VolumeNotifier(float volume) {
        this.volume = volume;
    }

    @Override
    public final void invoke(Player.Listener listener) {
        listener.onVolumeChanged(this.volume);
    }
}
