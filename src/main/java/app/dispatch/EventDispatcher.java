package app.dispatch;

import android.view.Display;

import java.util.List;

import app.audio.Format;
import app.decoder.OutputBuffer;
import app.drm.Session;
import app.extractor.RenderInfo;
import app.extractor.SeekHelper;
import app.host.HostEvents;
import app.metadata.MetadataBundle;
import app.source.UpstreamQueue;
import mirror.decode.FpsCounter;
import app.subtitle.TrackRegistry;
import app.text.MediaItem;
import app.tls.CodecSupport;
import app.tls.Gate;
import app.tracks.Event;
import app.util.Callback;
import app.util.ClockUtils;
import app.util.ListenerRegistry;
import app.util.Logger;
import app.video.FrameReleaseHelper;
import app.video.FrameSize;
import kotlin.jvm.internal.Intrinsics;
import org.webrtc.EglRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Each instance carries one kind and one payload; every interface method casts the payload to the
 * type that method expects, so an instance must only be used through the method matching how it
 * was built.
 */
public final class EventDispatcher implements ListenerRegistry.ListenerEvent, Callback, SeekHelper.RendererListener, UpstreamQueue.Listener,
        com.google.android.exoplayer2.source.rtsp.b.a_2, OutputBuffer.Owner, FrameReleaseHelper.DisplayHelper.Listener,
        HostEvents.Listener, HostEvents.Observer, VideoSink {
    public final int kind;
    public final Object payload;

    public EventDispatcher(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void dispatch(Object listener) {
        int kind = this.kind;
        Object payload = this.payload;
        // kind selects which listener callback receives the payload
        switch (kind) {
            case 0:
                ((DiscoveryCallbacks.Listener) listener).onFormat((Format) payload);
                break;
            case 1:
                ((DiscoveryCallbacks.Listener) listener).onEvent((Event) payload);
                break;
            case 2:
                ((DiscoveryCallbacks.Listener) listener).onLoadInfo((MediaDetails) payload);
                break;
            case 3:
                ((DiscoveryCallbacks.Listener) listener).onLoadInfo(((ListenerUtils.Forwarder) payload).this$0.mediaDetails);
                break;
            case 4:
                ((DiscoveryCallbacks.Listener) listener).onMediaLoad((MetadataBundle) payload);
                break;
            case 5:
                ((DiscoveryCallbacks.Listener) listener).onList((List) payload);
                break;
            case 6:
                ((DiscoveryCallbacks.Listener) listener).onPeriod((DeviceDetails) payload);
                break;
            case 7:
                ((DiscoveryCallbacks.Listener) listener).onItem((MediaItem) payload);
                break;
            // Any kind other than 0 to 7, negatives included, is delivered as a size update.
            default:
                ((DiscoveryCallbacks.Listener) listener).onSize((FrameSize) payload);
                break;
        }
    }

    @Override
    public final void accept(Object listener) {
        ((Session.Listener) listener).onError((Exception) this.payload);
    }

    @Override
    public final long toPresentationTime(long timeUs) {
        RenderInfo renderInfo = (RenderInfo) this.payload;
        // Converts microseconds to a sample index clamped to [0, totalSamples - 1]; e.g. 48000 Hz
        // at 1,500,000 us gives 72000. Multiplying first keeps precision, so sampleRate * timeUs
        // must fit in a long.
        return ClockUtils.clamp((renderInfo.sampleRate * timeUs) / 1000000, 0L, renderInfo.totalSamples - 1);
    }

    @Override
    public final void registerTrack(OutputBuffer buffer) {
        TrackRegistry.Entry entry = (TrackRegistry.Entry) buffer;
        TrackRegistry trackRegistry = (TrackRegistry) this.payload;
        // getClass() throws on a null registry before the entry is cleared.
        trackRegistry.getClass();
        // The entry is cleared before it rejoins the free list, so a reused entry starts empty.
        entry.clear();
        trackRegistry.freeEntries.add(entry);
    }

    public final void updateRefreshRate(Display display) {
        FrameReleaseHelper helper = (FrameReleaseHelper) this.payload;
        helper.getClass();
        long offset;
        if (display != null) {
            // The period in ns comes from the refresh rate in Hz, and the release offset is 80% of
            // it; e.g. 60 Hz gives a period of 16,666,666 ns and an offset of 13,333,332 ns.
            offset = (helper.refreshPeriodNs = (long) (1.0E9d / display.getRefreshRate())) * 80 / 100;
        } else {
            Logger.warn("VideoFrameReleaseHelper", "Unable to query display refresh rate");
            // both values become unset when no display is available
            offset = -9223372036854775807L;
            helper.refreshPeriodNs = -9223372036854775807L;
        }
        helper.releaseOffsetNs = offset;
    }

    @Override
    public final void onFrame(VideoFrame videoFrame) {
        Gate gate = (Gate) this.payload;
        Gate.Companion companion = Gate.Companion;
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
}
