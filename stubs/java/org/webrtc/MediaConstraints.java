package org.webrtc;

/** Stand-in for WebRTC's media constraints: the code asks for an answer with none. */
public class MediaConstraints {
}
