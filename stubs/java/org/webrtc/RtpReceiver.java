package org.webrtc;

/** Stand-in for WebRTC's RTP receiver (native in WebRTC): only the track it receives. */
public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
