/*
 * Checks how Gate filters messages from a WebRTC data channel and when it ends its session. attach
 * registers the gate on the channel; the test then changes the channel's state and pushes buffers,
 * recording what reaches onData. Binary messages of 16 to 65536 bytes pass, while smaller, larger
 * and text messages are dropped. A throwing handler closes, releases and stops the session and
 * closes the channel, and with the second constructor flag set a closed channel also closes the
 * session.
 */
package app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import org.junit.Test;
import org.webrtc.DataChannel;

public class GateTest {
    /**
     * The second Buffer argument marks the message binary; only its length matters here.
     */
    private static DataChannel.Buffer binary(int size) {
        return new DataChannel.Buffer(ByteBuffer.allocate(size), true);
    }

    @Test
    public void dataChannelPassesBinaryMessagesInRangeAndOpens() throws InterruptedException {
        Gate gate = new Gate(1, false, (width, height) -> { });
        List<Integer> received = new ArrayList<>();
        gate.onData = data -> {
            received.add(data.length);
            return Unit.INSTANCE;
        };
        DataChannel channel = new DataChannel("cast");
        gate.attach(channel);
        channel.setState(DataChannel.State.OPEN);
        // awaitOpen(0) is true once the channel has opened.
        assertTrue(gate.awaitOpen(0));
        channel.receive(binary(15));
        channel.receive(binary(16));
        channel.receive(binary(65536));
        channel.receive(binary(65537));
        channel.receive(new DataChannel.Buffer(ByteBuffer.allocate(100), false));
        // 15 and 65537 bytes and the text message are dropped, so only the two sizes at the ends
        // of the range get through.
        assertEquals(List.of(16, 65536), received);
        // Without failOnClose a closed channel leaves the session open.
        channel.setState(DataChannel.State.CLOSED);
        assertFalse(gate.closed.get());
    }

    @Test
    public void failingHandlerOrClosedChannelClosesTheSession() throws InterruptedException {
        Gate gate = new Gate(2, true, (width, height) -> { });
        gate.onData = data -> {
            throw new IllegalStateException("bad message");
        };
        DataChannel channel = new DataChannel("cast");
        gate.attach(channel);
        channel.receive(binary(32));
        assertTrue(gate.closed.get() && gate.released.get() && gate.stopped.get());
        // After the session closes, awaitOpen is false even though the channel was never opened.
        assertFalse(gate.awaitOpen(0));
        assertEquals(DataChannel.State.CLOSED, channel.state());

        Gate other = new Gate(2, true, (width, height) -> { });
        DataChannel otherChannel = new DataChannel("cast");
        other.attach(otherChannel);
        otherChannel.setState(DataChannel.State.CLOSED);
        assertTrue(other.closed.get());
    }
}
