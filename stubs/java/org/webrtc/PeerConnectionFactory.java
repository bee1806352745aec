package org.webrtc;

import java.util.List;

/**
 * Stand-in for WebRTC's peer connection factory (the real one makes connections in the native
 * WebRTC stack, which is not part of this build): only the builder and the connection it makes.
 */
public class PeerConnectionFactory {
    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }
}
