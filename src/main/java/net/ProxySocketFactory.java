/*
 * SocketFactory whose sockets connect directly, using Proxy.NO_PROXY, and give up connecting after
 * 5000 ms. Every connecting overload builds socket addresses and goes through connectSocket, while
 * the no-argument createSocket returns an unconnected socket for the caller to connect.
 */
package net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.SocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProxySocketFactory extends SocketFactory {
    public static final Logger LOG = LoggerFactory.getLogger(ProxySocketFactory.class);

	public final Proxy proxy = Proxy.NO_PROXY;
    public final int connectTimeoutMs = 5000;

    /**
     * Binds first when a local address is given, then connects; on any IOException the socket is
     * closed before rethrowing, so a failed attempt leaves no open socket.
     */
    public final Socket connectSocket(InetSocketAddress remote, InetSocketAddress local)
            throws IOException {
        final Socket sock = new Socket(proxy);
        try {
            if (local != null)
                sock.bind(local);
            LOG.debug("Connecting to {}", remote);
            sock.connect(remote, connectTimeoutMs);
        } catch (IOException e) {
            sock.close();
            throw e;
        }
        return sock;
    }

    @Override
    public final Socket createSocket() {
        return new Socket(proxy);
    }

    @Override
    public final Socket createSocket(String remoteHost, int remotePort) throws IOException {
        // The String constructor of InetSocketAddress tries to resolve the host; if that fails,
        // connect throws UnknownHostException.
        return connectSocket(new InetSocketAddress(remoteHost, remotePort), null);
    }

    @Override
    public final Socket createSocket(String remoteHost, int remotePort, InetAddress localHost, int localPort)
            throws IOException {
        // A null localHost binds to the wildcard address, and localPort 0 picks an ephemeral port.
        return connectSocket(
                new InetSocketAddress(remoteHost, remotePort),
                new InetSocketAddress(localHost, localPort));
    }

    @Override
    public final Socket createSocket(InetAddress remoteHost, int remotePort) throws IOException {
        return connectSocket(new InetSocketAddress(remoteHost, remotePort), null);
    }

    @Override
    public final Socket createSocket(InetAddress remoteHost, int remotePort, InetAddress localHost, int localPort)
            throws IOException {
        return connectSocket(
                new InetSocketAddress(remoteHost, remotePort),
                new InetSocketAddress(localHost, localPort));
    }
}
