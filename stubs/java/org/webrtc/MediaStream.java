package org.webrtc;

/** Stand-in for WebRTC's media stream (native in WebRTC): only the type the track observer is given. */
public class MediaStream {
}
