package org.webrtc;

/** Stand-in for WebRTC's SDP callbacks: a description made or set, or why not. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
