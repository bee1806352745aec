package app.tls;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import mirror.decode.FpsCounter;
import org.webrtc.DataChannel;
import org.webrtc.EglRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * The WebRTC video session of a cast in the legacy protocol, the sink of the remote video track:
 * fpsCounter counts its frames, sizeListener hears their size and renderer draws them on the
 * surface that SurfaceUpdater attaches. Binary data-channel messages go to onData.
 */
public final class Gate implements VideoSink {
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
    /** Run once the session closes (the cast's link, so that the cast ends with it). */
    public volatile Runnable onClose;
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
        Runnable hook = onClose;
        if (hook != null) {
            hook.run();
        }
    }

    @Override
    public final void onFrame(VideoFrame videoFrame) {
        Gate gate = this;
        Intrinsics.checkNotNullParameter(gate, "this$0");
        // Frames that arrive after the gate stops are dropped without being counted, sized or
        // rendered.
        if (gate.stopped.get()) {
            return;
        }
        int rotatedWidth = videoFrame.getRotatedWidth();
        int rotatedHeight = videoFrame.getRotatedHeight();
        CodecSupport codecSupport = CodecSupport.INSTANCE;
        int codec = gate.codec;
        codecSupport.getClass();
        // Codec 2 is reported as HEVC; every other codec value is reported as AVC.
        String mimeType = codec == 2 ? "video/hevc" : "video/avc";
        FpsCounter fpsCounter = gate.fpsCounter;
        fpsCounter.setFormat(rotatedWidth, mimeType, rotatedHeight);
        fpsCounter.addFrames(1);
        // The size is sent for every frame, not only when it changes, so the listener sees
        // repeats.
        gate.sizeListener.onSizeChanged(Integer.valueOf(videoFrame.getRotatedWidth()), Integer.valueOf(videoFrame.getRotatedHeight()));
        EglRenderer eglRenderer = gate.renderer;
        // With no renderer, frames are still counted and their size still reported.
        if (eglRenderer != null) {
            eglRenderer.onFrame(videoFrame);
        }
    }

    /** Receives the rotated size of every frame. */
    public interface SizeListener {
        void onSizeChanged(Integer width, Integer height);
    }
}
