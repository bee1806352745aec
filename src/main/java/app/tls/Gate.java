package app.tls;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import mirror.decode.FpsCounter;
import org.webrtc.DataChannel;
import org.webrtc.EglRenderer;

/**
 * The WebRTC video session of a cast in the legacy protocol: fpsCounter counts its frames,
 * sizeListener hears their size and renderer draws them on the surface that SurfaceUpdater
 * attaches. Binary data-channel messages go to onData.
 */
public final class Gate {
    /** Read by DispatchTask when it touches the class; holds nothing. */
    public static final GateState state = new GateState();
    public final int codec;
    /** With failOnClose, the data channel reaching CLOSED closes the whole session. */
    public final boolean failOnClose;
    public final SizeListener sizeListener;
    public final FpsCounter fpsCounter = new FpsCounter(0);
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public final AtomicBoolean released = new AtomicBoolean(false);
    public final AtomicBoolean closed = new AtomicBoolean(false);
    /** Counted down when the data channel opens, or when the session closes first. */
    public final CountDownLatch openLatch = new CountDownLatch(1);
    public final EglRenderer renderer = new EglRenderer("cast");
    public volatile Function1<? super byte[], Unit> onData;
    /** What DataChannelObserver closes when the channel fails: the session itself. */
    public final Gate closer = this;
    private DataChannel channel;

    public Gate(int codec, boolean failOnClose, SizeListener sizeListener) {
        this.codec = codec;
        this.failOnClose = failOnClose;
        this.sizeListener = sizeListener;
    }

    /** Takes the session's data channel and observes its messages and state. */
    public final synchronized void attach(DataChannel dataChannel) {
        this.channel = dataChannel;
        dataChannel.registerObserver(new DataChannelObserver(this, dataChannel));
        if (closed.get()) {
            dataChannel.close();
        }
    }

    /** Waits for the data channel to open; false on timeout or when the session closed instead. */
    public final boolean awaitOpen(long timeoutMs) throws InterruptedException {
        return openLatch.await(timeoutMs, TimeUnit.MILLISECONDS) && !closed.get();
    }

    /** Stops the frames, releases the renderer and closes the data channel; only the first call acts. */
    public final void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        stopped.set(true);
        openLatch.countDown();
        DataChannel dataChannel;
        synchronized (this) {
            released.set(true);
            renderer.release();
            dataChannel = channel;
            channel = null;
        }
        if (dataChannel != null) {
            dataChannel.unregisterObserver();
            dataChannel.close();
        }
    }

    public static final class GateState {
    }

    /** Receives the rotated size of every frame. */
    public interface SizeListener {
        void onSizeChanged(Integer width, Integer height);
    }
}
