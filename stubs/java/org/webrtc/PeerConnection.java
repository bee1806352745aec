package org.webrtc;

/**
 * Stand-in for WebRTC's peer connection (the real one negotiates and carries the media in the
 * native stack, which is not part of this build). A remote offer hands the observer a video track
 * for its "m=video" line and a data channel for its "m=application" line; the answer is the offer
 * turned round (sendonly becomes recvonly, the actpass setup active). The remote side is played
 * through the newest connection's remoteTrack and remoteChannel, as the real stack's network
 * thread would.
 */
public class PeerConnection {
    public interface Observer {
        void onDataChannel(DataChannel dataChannel);

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
    }

    /** The newest connection made. */
    public static volatile PeerConnection last;
    public volatile VideoTrack remoteTrack;
    public volatile DataChannel remoteChannel;
    private final Observer observer;
    private SessionDescription remote;

    PeerConnection(Observer observer) {
        this.observer = observer;
        last = this;
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        remote = description;
        for (String line : description.description.split("\r?\n")) {
            if (line.startsWith("m=video")) {
                remoteTrack = new VideoTrack();
                observer.onAddTrack(new RtpReceiver(remoteTrack), new MediaStream[0]);
            } else if (line.startsWith("m=application")) {
                remoteChannel = new DataChannel("remote");
                observer.onDataChannel(remoteChannel);
            }
        }
        sdpObserver.onSetSuccess();
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                remote.description.replace("a=sendonly", "a=recvonly").replace("a=setup:actpass", "a=setup:active")));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        sdpObserver.onSetSuccess();
    }

    /** Frees the native connection in WebRTC; nothing to free here. */
    public void dispose() {
    }
}
