package org.webrtc;

/** Stand-in for WebRTC's session description: an SDP text and whether it offers or answers. */
public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
