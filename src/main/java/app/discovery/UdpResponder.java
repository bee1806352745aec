/*
 * UDP responder for local peer checks. It binds a socket on an ephemeral port and runs its work on
 * a single-thread executor. `PeerProber` checks whether a peer at a host and port really has a
 * given id, through a nonce challenge over UDP. `start` uses it on loopback as a self-test and
 * reports the result to `NsdDiscovery` through `ServiceRegisterTask`. `close` releases the socket
 * and the executor.
 */
package app.discovery;

import app.ui.DispatchTask;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UdpResponder implements Closeable {
    public static final PeerProber prober = new PeerProber();
    /**
     * The advertised port that probe replies must state; it is not the port this socket is bound
     * to.
     */
    public final int port;
    public final String id;
    public final DatagramSocket socket;
    public final ExecutorService executor;
    /**
     * The ephemeral port the socket actually bound, which the self-probe sends to.
     */
    public final int localPort;

    public static final class PeerProber {
        public PeerProber() {
        }

        // Sends a random nonce up to twice and expects the peer to answer with its id, port and the nonce
        public static boolean probe(LanPeer lanPeer, int port) {
            Intrinsics.checkNotNullParameter(lanPeer, "peer");
            // try-with-resources closes the probe socket on every return path, including early
            // success.
            try (DatagramSocket probeSocket = new DatagramSocket()) {
                // Connecting makes the socket accept datagrams only from the probed address, so
                // replies from other hosts are ignored.
                probeSocket.connect(new InetSocketAddress(lanPeer.host, port));
                // Each receive waits 750 ms, so a silent peer is given up after about 1.5 s over
                // the two attempts.
                probeSocket.setSoTimeout(750);
                String uuid = UUID.randomUUID().toString();
                Intrinsics.checkNotNullExpressionValue(uuid, "randomUUID().toString()");
                // The nonce is the 32 hex digits of a random UUID, so a recorded reply from an
                // earlier probe does not match.
                String nonce = uuid.replace("-", "");
                byte[] request = "RP1 ".concat(nonce).getBytes(Charsets.UTF_8);
                // A wrong reply does not end the loop; the request is sent again once.
                for (int attempt = 0; attempt < 2; attempt++) {
                    probeSocket.send(new DatagramPacket(request, request.length));
                    try {
                        // Replies longer than 512 bytes are cut off and so cannot match.
                        DatagramPacket answer = new DatagramPacket(new byte[512], 512);
                        probeSocket.receive(answer);
                        byte[] data = answer.getData();
                        Intrinsics.checkNotNullExpressionValue(data, "answer.data");
                        String reply = new String(data, 0, answer.getLength(), Charsets.UTF_8);
                        // The whole reply must match exactly, for example "RP1 abc 5000 <nonce>"
                        // for id "abc" and port 5000; extra spaces or text fail.
                        if (Intrinsics.areEqual(reply, "RP1 " + lanPeer.id + " " + lanPeer.port + " " + nonce)) {
                            return true;
                        }
                    } catch (IOException e) {
                        // No answer in time; try again
                    }
                }
                return false;
            } catch (Throwable e) {
                return false;
            }
        }
    }

    public UdpResponder(String id, int port) throws SocketException {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.port = port;
        // Port 0 asks the system for a free port, read back into localPort.
        this.socket = new DatagramSocket(0);
        this.executor = Executors.newSingleThreadExecutor();
        this.localPort = this.socket.getLocalPort();
        this.executor.execute(new DispatchTask(11, this));
    }

    /**
     * Health check, run on discovery's executor: probes this responder on loopback and posts
     * ServiceRegisterTask with the result, which replaces an unhealthy responder.
     */
    public final void start(NsdDiscovery discovery) {
        // The name is empty because the reply check uses only id and port; the advertised port is
        // expected in the reply while localPort is where the probe is sent.
        boolean healthy = PeerProber.probe(new LanPeer(this.port, this.id, "", "127.0.0.1"), this.localPort);
        discovery.postToMain(new ServiceRegisterTask(discovery, this, healthy));
    }

    @Override
    public final void close() {
        // The socket closes first, so a thread blocked in receive on it gets a SocketException;
        // shutdownNow then interrupts the executor's worker.
        this.socket.close();
        this.executor.shutdownNow();
    }
}
