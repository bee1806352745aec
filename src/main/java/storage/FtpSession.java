/*
 * Opens a plain or TLS FTP session in the constructor and serves byte-offset reads of files under
 * the configured root. The constructor picks the client class from the protocol string, sets
 * timeouts and UTF-8 control encoding, installs the platform's default X509 trust manager for
 * FTPS, connects and logs in. For FTPS it then protects the data channel, and in both cases it
 * switches to passive binary mode. Any failure during setup disconnects and rethrows the original
 * exception. openRead wraps the data stream so that closing it disconnects the whole session.
 */
package storage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import util.AppUtils;
import util.StoragePath;

public final class FtpSession implements RemoteConnection {
    public final ConnectionConfig config;
    public final FTPClient client;

    public FtpSession(ConnectionConfig config) throws IOException {
        this.config = config;
        // Intrinsics.areEqual is a null-safe equals; implicitTls chooses between implicit TLS and
        // explicit TLS on connect, and endpoint checking matches the server's certificate against
        // the host name.
        if (Intrinsics.areEqual(config.protocol, "ftps")) {
            FTPSClient ftps = new FTPSClient(config.implicitTls);
            ftps.setEndpointCheckingEnabled(true);
            client = ftps;
        } else {
            client = new FTPClient();
        }
        try {
            // Timeouts are in milliseconds: 10 s to connect, and 15 s for control replies and for
            // data reads.
            client.setConnectTimeout(10_000);
            client.setDefaultTimeout(15_000);
            client.setDataTimeout(Duration.ofMillis(15_000));
            client.setControlEncoding("UTF-8");
            if (client instanceof FTPSClient) {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the platform's default trust store.
                factory.init((KeyStore) null);
                FTPSClient ftps = (FTPSClient) client;
                ArrayList<TrustManager> x509Managers = new ArrayList<>();
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        x509Managers.add(manager);
                    }
                }
                // CollectionsKt.first throws if no X509 manager exists, and the catch below then
                // closes the session.
                ftps.setTrustManager(CollectionsKt.first(x509Managers));
            }
            client.connect(config.host, config.port);
            // The socket timeout can only be applied once the control socket is open, so it comes
            // after connect.
            client.setSoTimeout(15_000);
            // Login is done by hand: a 2xx reply to USER means no password is needed.
            client.sendCommand("USER", config.username);
            boolean loggedIn;
            if (FTPReply.isPositiveCompletion(client.getReplyCode())) {
                loggedIn = true;
            } else {
                // A 3xx reply to USER asks for the password.
                int reply = client.getReplyCode();
                // PASS is sent only after a 3xx reply, e.g. 331; a reply such as 530
                // short-circuits to false without sending the password.
                loggedIn = reply >= 300 && reply < 400 && FTPReply.isPositiveCompletion(client.sendCommand("PASS", config.password));
            }
            if (loggedIn) {
                if (client instanceof FTPSClient) {
                    FTPSClient ftps = (FTPSClient) client;
                    long protBufferSize = 0L;
                    // PBSZ 0 must come before PROT on a TLS session, and only an exact 200 reply
                    // is accepted.
                    boolean ok = FTPReply.COMMAND_OK == ftps.sendCommand("PBSZ", String.valueOf(protBufferSize));
                    if (!ok) {
                        throw new SSLException(ftps.getReplyString());
                    }
                    // PROT P encrypts the data connections as well as the control channel.
                    ftps.execPROT("P");
                }
                client.enterLocalPassiveMode();
                // Binary type keeps bytes unchanged, so restart offsets count raw bytes.
                boolean isBinary = client.setFileType(FTP.BINARY_FILE_TYPE);
                if (!isBinary) {
                    throw new IllegalStateException("Check failed.".toString());
                }
            } else {
                throw new IOException("Storage authentication failed");
            }
        } catch (Exception e) {
            // The session is disconnected before rethrowing so a failed constructor leaves no open
            // socket; sneakyThrow rethrows checked exceptions such as SSLException unchanged.
            close();
            throw sneakyThrow(e);
        }
    }

    @Override
    public InputStream openRead(long offset, String path) throws IOException {
        Intrinsics.checkNotNullParameter(path, "path");
        boolean condition = offset >= 0L;
        if (!condition) {
            String message = "Failed requirement.".toString();
            throw new IllegalArgumentException(message);
        } else {
            // The restart offset makes the next retrieval begin at that byte, e.g. 4096 skips the
            // first 4096 bytes.
            client.setRestartOffset(offset);
            // The data connection's stream; null when the server refuses the transfer.
            InputStream result = client.retrieveFileStream(StoragePath.resolve(config.root, path));
            if (result == null) {
                throw new IOException("FTP read failed");
            } else {
                // Closing the returned stream also disconnects this session.
                return new SessionClosingStream(result, this);
            }
        }
    }

    @Override
    public void close() {
        try {
            // Errors are swallowed so close can run from the constructor's failure path without
            // hiding the first exception.
            client.disconnect();
        } catch (Throwable ignored) {}
    }

    // Rethrows any exception unchanged without declaring its checked type.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable passes through as is.
        throw (T) thrown;
    }
}
