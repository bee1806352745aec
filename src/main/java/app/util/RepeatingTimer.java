package app.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Frame-driven timer on the main thread: each tick hands the progress (0..1) of the current run to
 * onProgress. A repeating timer starts over after each run; a single run ends with onProgress(1)
 * and then onEnd. defaults is a bitmask: 2 not repeating, 4 no onEnd.
 */
public final class RepeatingTimer {
    static final long FRAME_MS = 16L;
    public final long durationMs;
    public final boolean repeat;
    public final Function0 onEnd;
    public final Function1 onProgress;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean running;
    public long startTime;
    public long lastTick;
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            lastTick = now;
            long elapsed = now - startTime;
            if (!repeat && elapsed >= durationMs) {
                running = false;
                onProgress.invoke(1f);
                if (onEnd != null) {
                    onEnd.invoke();
                }
                return;
            }
            float progress = durationMs <= 0 ? 1f : (float) (elapsed % durationMs) / durationMs;
            onProgress.invoke(progress);
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public RepeatingTimer(long durationMs, boolean repeat, Function0 onEnd, Function1 onProgress, int defaults) {
        this.durationMs = durationMs;
        this.repeat = (defaults & 2) == 0 && repeat;
        this.onEnd = (defaults & 4) != 0 ? null : onEnd;
        this.onProgress = onProgress;
    }

    /** Stops without calling onEnd; a later start begins a new run. */
    public void cancel() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /** Cancels and forgets the last tick. */
    public void stop() {
        cancel();
        lastTick = 0L;
    }
}
