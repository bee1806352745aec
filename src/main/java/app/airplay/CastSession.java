package app.airplay;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import java.lang.ref.WeakReference;
import java.net.Socket;

import app.tls.Gate;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import mirror.decode.MirrorDecoder;
import mirror.decode.RatioSurfaceView;

/**
 * One screen cast from a paired sender (CastManager.activeSession): the link session it belongs
 * to, the stream, its socket and decoder, the screen showing it and the audio-only controls.
 */
public final class CastSession {
    public final String sessionId;
    public final String streamId;
    public final Context context;
    public final boolean audioOnly;
    public volatile Socket socket;
    public int videoWidth = 1280;
    public int videoHeight = 720;
    /** The A/V decoder the received packets go to. */
    public volatile MirrorDecoder audioPlayer;
    /** The WebRTC video session of a legacy sender. */
    public volatile Gate videoSession;
    public WeakReference<RatioSurfaceView> listenerRef = new WeakReference<>(null);
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    public boolean paused;
    public boolean muted;
    public float volume = 1f;
    /** Called once when the session stops. */
    public Function0<Unit> onStop;
    public AudioManager.OnAudioFocusChangeListener audioFocusListener;

    public CastSession(String sessionId, String streamId, Context context, boolean audioOnly) {
        this.sessionId = sessionId;
        this.streamId = streamId;
        this.context = context;
        this.audioOnly = audioOnly;
    }
}
