package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Stand-in for WebRTC's data channel (the real one is backed by the native WebRTC stack, which is
 * not part of this build). It holds a state and one observer; the remote side is played by calling
 * receive and setState, as the network thread of the real stack would.
 */
public class DataChannel {
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    private final String label;
    private volatile State state = State.CONNECTING;
    private Observer observer;

    public DataChannel(String label) {
        this.label = label;
    }

    public State state() {
        return state;
    }

    public synchronized void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public synchronized void unregisterObserver() {
        this.observer = null;
    }

    public void close() {
        setState(State.CLOSED);
    }

    /** Remote side: the channel moved to a new state. */
    public void setState(State newState) {
        Observer current;
        synchronized (this) {
            if (state == newState) {
                return;
            }
            state = newState;
            current = observer;
        }
        if (current != null) {
            current.onStateChange();
        }
    }

    /** Remote side: a message arrived. */
    public void receive(Buffer buffer) {
        Observer current;
        synchronized (this) {
            current = observer;
        }
        if (current != null) {
            current.onMessage(buffer);
        }
    }
}
