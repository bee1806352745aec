package org.webrtc;

/** Stand-in for the base class of WebRTC's audio and video tracks (native in WebRTC); holds nothing. */
public class MediaStreamTrack {
}
