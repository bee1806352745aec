/*
 * Bridges a WebRTC data channel's callbacks to a shared Gate. Incoming binary messages go to the
 * gate's data handler, and reaching the open state releases the gate's open latch. With
 * failOnClose set, a channel close closes the gate. Once the gate is closed, messages are dropped.
 */
package app.tls;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import org.webrtc.DataChannel;

public final class DataChannelObserver implements DataChannel.Observer {

    public final DataChannel channel;

    public final Gate session;

    @Override // org.webrtc.DataChannel.Observer
    public final void onBufferedAmountChange(long previousAmount) {
    }


    @Override // org.webrtc.DataChannel.Observer
    public final void onMessage(DataChannel.Buffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        if (session.closed.get()) {
            return;
        }
        if (buffer.binary) {
            int remaining = buffer.data.remaining();
            // Only binary payloads of 16 to 65536 bytes are delivered; text messages and payloads
            // of other sizes are dropped silently.
            if (16 <= remaining && remaining < 65537) {
                byte[] data = new byte[buffer.data.remaining()];
                buffer.data.get(data);
                try {
                    Function1 function1 = session.onData;
                    if (function1 != null) {
                        function1.invoke(data);
                    }
                } catch (Exception e) {
                    session.closer.close();
                }
            }
        }
    }


    @Override
    public final void onStateChange() {
        DataChannel dataChannel = this.channel;
        DataChannel.State state = dataChannel.state();
        DataChannel.State state2 = DataChannel.State.OPEN;
        Gate gate = session;
        if (state == state2) {
            gate.openLatch.countDown();
        }
        if (gate.failOnClose) {
            // Closing happens once: if the channel is not closed, or the gate is already closed,
            // it returns without action.
            if (dataChannel.state() != DataChannel.State.CLOSED || gate.closed.get()) {
                return;
            }
            gate.closer.close();
        }
    }

    public DataChannelObserver(Gate gate, DataChannel dataChannel) {
        channel = dataChannel;
        session = gate;
    }
}
