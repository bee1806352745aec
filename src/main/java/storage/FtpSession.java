package storage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import f4.Intrinsics;
import util.AppUtils;

public final class FtpSession implements RemoteConnection {
    public final ConnectionConfig config;
    public final i5.b client;

    public FtpSession(ConnectionConfig config) throws IOException {
        this.config = config;
        i5.b candidate;
        if (Intrinsics.a(config.protocol, "ftps")) {
            i5.c_2 ftps2 = new i5.c_2(config.signed);
            ftps2.L = true;
            candidate = ftps2;
        } else {
            candidate = new i5.b();
        }
        client = candidate;
        try {
            client.h = 10_000;
            client.a_5 = 15_000;
            client.u = Duration.ofMillis(15_000);
            client.o = "UTF-8";
            if (client instanceof i5.c_2) {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                i5.c_2 ftps = (i5.c_2) client;
                ArrayList<TrustManager> x509Managers = new ArrayList<>();
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        x509Managers.add(manager);
                    }
                }
                ftps.K = (TrustManager) y3.i_2.o1(x509Managers);
            }
            i5.b socketClient = client;
            String hostname = config.host;
            int port = config.port;
            socketClient.c_4 = hostname;
            InetAddress address = InetAddress.getByName(hostname);
            socketClient.b_3 = socketClient.f.createSocket();
            socketClient.b_3.connect(new InetSocketAddress(address, port), socketClient.h);
            socketClient.h();
            client.b_3.setSoTimeout(15_000);
            client.g("USER", config.username);
            boolean loggedIn;
            if (AppUtils.v0(client.k)) {
                loggedIn = true;
            } else {
                // A 3xx reply to USER asks for the password.
                int reply = client.k;
                loggedIn = reply >= 300 && reply < 400 && AppUtils.v0(client.g("PASS", config.password));
            }
            if (loggedIn) {
                if (client instanceof i5.c_2) {
                    i5.c_2 ftps = (i5.c_2) client;
                    long protBufferSize = 0L;
                    boolean ok = 200 == ftps.g("PBSZ", String.valueOf(protBufferSize));
                    if (!ok) {
                        throw new SSLException(ftps.e());
                    }
                    ((i5.c_2) client).p();
                }
                i5.b modeClient = client;
                modeClient.t = 2;
                modeClient.w = null;
                modeClient.v = -1;
                boolean isBinary = AppUtils.v0(modeClient.g("TYPE", "I"));
                if (isBinary) {
                    modeClient.x = 2;
                }
                if (!isBinary) {
                    throw new IllegalStateException("Check failed.".toString());
                }
            } else {
                throw new IOException("Storage authentication failed");
            }
        } catch (Exception e) {
            close();
            throw sneakyThrow(e);
        }
    }

    @Override
    public InputStream openRead(long offset, String path) throws IOException {
        Intrinsics.e(path, "path");
        boolean condition = offset >= 0L;
        if (!condition) {
            String message = "Failed requirement.".toString();
            throw new IllegalArgumentException(message);
        } else {
            i5.b ftp = client;
            if (offset >= 0L) {
                ftp.z = offset;
            } else ftp.getClass();
            Socket socket = ftp.i(AppUtils.O0(config.root, path));
            k5.c_2 transfer = null;
            if (socket != null) {
                i5.b dataClient = ftp;
                InputStream stream;
                if (dataClient.x == 0) {
                    boolean noConversion = k5.b.c;
                    stream = new k5.b(new BufferedInputStream(socket.getInputStream()));
                } else {
                    stream = socket.getInputStream();
                }
                transfer = new k5.c_2(socket, stream);
            }
            k5.c_2 result = transfer;
            if (result == null) {
                throw new IOException("FTP read failed");
            } else {
                return new SessionClosingStream(result, this);
            }
        }
    }

    @Override
    public void close() {
        try {
            client.l();
        } catch (Throwable ignored) {}
    }

    // Rethrows any exception unchanged without declaring its checked type.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
