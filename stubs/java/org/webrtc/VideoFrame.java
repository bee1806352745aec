package org.webrtc;

/**
 * Stand-in for WebRTC's decoded video frame: its size, rotation and time, without pixel buffers
 * (the real frame wraps a native or texture buffer).
 */
public class VideoFrame {
    private final int width;
    private final int height;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(int width, int height, int rotation, long timestampNs) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public int getRotatedWidth() {
        return rotation % 180 == 0 ? width : height;
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? height : width;
    }
}
