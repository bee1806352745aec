package org.webrtc;

/** Stand-in for WebRTC's video sink: what takes a track's frames. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
