package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for WebRTC's video track (the real one gets its frames from the native decoder): its
 * sinks get each frame the remote side delivers through receive.
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    /** Remote side: a frame arrived. */
    public void receive(VideoFrame frame) {
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }
}
