/*
 * On a transient or permanent audio focus loss, posts DelayedTask(1) to the main handler, which
 * calls AirPlayPlayback.restartIfIdle; every other focus change is ignored.
 */
package app.airplay;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public final void onAudioFocusChange(int changeType) {
        // AUDIOFOCUS_LOSS_TRANSIENT or AUDIOFOCUS_LOSS
        if (changeType == -2 || changeType == -1) {
            AirPlayPlayback.mainHandler.post(new DelayedTask(1));
        }
    }
}
