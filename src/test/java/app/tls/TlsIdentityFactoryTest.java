/*
 * Checks certificate pinning in TlsIdentityFactory over a real loopback TLS connection. A helper
 * loads the app's stored EC key and certificate into an in-memory key store and serves them from a
 * one-connection server on a background thread. It then connects a client SSLContext built with a
 * given pin, and the byte the server writes after its handshake shows that the connection
 * succeeded. One test pins the certificate's own fingerprint and expects that byte; the other pins
 * a different value and expects the handshake to be refused.
 */
package app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import kotlin.io.FilesKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TlsIdentityFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A sender on the loopback that presents the app's own stored identity. */
    private int handshakeWith(String pin) throws Exception {
        // The context built here is thrown away; the call is made so that the identity files read
        // just below exist in the files directory.
        TlsIdentityFactory.createSslContext(context, "00");
        File dir = context.getFilesDir();
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(FilesKt.readBytes(new File(dir, "cast-identity.key"))));
        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(FilesKt.readBytes(new File(dir, "cast-identity.crt"))));
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        // The empty entry password must match the one passed to keys.init below, or the key cannot
        // be recovered.
        store.setKeyEntry("sender", key, new char[0], new Certificate[]{certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keys.getKeyManagers(), null, null);
        String fingerprint = TlsIdentityFactory.fingerprint(certificate);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Port 0 takes a free port with a backlog of 1, bound to loopback only. The accept timeout
        // keeps the server thread from waiting forever if the client never connects.
        try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            serverSocket.setSoTimeout(5000);
            // Server-side failures are swallowed, so a refused handshake shows up only as the
            // client's SSLHandshakeException.
            Future<?> accepted = executor.submit(() -> {
                // TLS is layered over the accepted socket with the host given by name.
                try (Socket raw = serverSocket.accept();
                     SSLSocket socket = (SSLSocket) server.getSocketFactory().createSocket(raw, "127.0.0.1", raw.getPort(), true)) {
                    socket.setUseClientMode(false);
                    socket.setSoTimeout(5000);
                    socket.startHandshake();
                    socket.getOutputStream().write(7);
                    socket.getOutputStream().flush();
                } catch (Exception ignored) {
                    // The client refused the certificate.
                }
            });
            // A null pin means the stored certificate's own fingerprint, so the pinned case
            // matches by construction.
            SSLContext client = TlsIdentityFactory.createSslContext(context, pin == null ? fingerprint : pin);
            // Connected as SocketConnectTask does.
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", serverSocket.getLocalPort()), 8000);
                socket.setSoTimeout(5000);
                socket.startHandshake();
                return socket.getInputStream().read();
            } finally {
                // Waits at most 10 s for the server task, so it ends before the server socket is
                // closed; a longer wait fails with a timeout.
                accepted.get(10, TimeUnit.SECONDS);
            }
        } finally {
            executor.shutdownNow();
        }
    }

    @Test(timeout = 30000)
    public void pinnedCertificateIsAccepted() throws Exception {
        assertEquals(7, handshakeWith(null));
    }

    @Test(timeout = 30000)
    public void anotherCertificateIsRefused() {
        // This pin differs from the stored certificate's fingerprint, so the client's trust check
        // rejects the server.
        assertThrows(SSLHandshakeException.class, () -> handshakeWith("ab:" + "00".repeat(31)));
    }
}
