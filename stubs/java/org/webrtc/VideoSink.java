package org.webrtc;

/** Stand-in for WebRTC's frame consumer interface. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
