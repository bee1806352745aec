/*
 * Starts one Apache FtpServer with three listeners on OS-chosen loopback ports (plain, explicit
 * TLS and implicit TLS). All three serve a temp home directory holding 300,000 random bytes at
 * media/clip.bin. Tests build a RemoteFile whose port comes from the named listener and whose
 * protocol and implicit flag choose how it connects, then read to the end from an offset and
 * compare with DATA. A keytool-made certificate becomes the JVM's default trust store for the TLS
 * listeners, and stop clears those properties again.
 */
package storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Remote file reads over FTP and FTPS (explicit and implicit) from an Apache FtpServer on 127.0.0.1. */
public class FtpReadTest {
    private static File dir;
    private static FtpServer server;
    private static final byte[] DATA = new byte[300_000];

    @BeforeClass public static void start() throws Exception {
        dir = Files.createTempDirectory("ftp-test").toFile();
        // A fixed seed gives the same DATA on every run, so a failing offset can be reproduced.
        new Random(7).nextBytes(DATA);
        File media = new File(dir, "media");
        media.mkdirs();
        Files.write(new File(media, "clip.bin").toPath(), DATA);
        // A certificate for 127.0.0.1 that the default trust managers accept, as a real server's would be.
        File keystore = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftp", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        // JSSE reads these properties when it first builds its default SSLContext, so they are set
        // before any TLS connection is made.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret1");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        FtpServerFactory factory = new FtpServerFactory();
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // Clear-text storage, so the plain password "secret" given to the user is what login
        // compares against.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("ann");
        user.setPassword("secret");
        // The home directory is dir, so the "/media" directory in ConnectionConfig resolves to
        // dir/media.
        user.setHomeDirectory(dir.getPath());
        userManager.save(user);
        factory.setUserManager(userManager);
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystorePassword("secret1");
        ssl.setKeystoreType("PKCS12");
        factory.addListener("default", listener(null, false));
        factory.addListener("explicit", listener(ssl, false));
        factory.addListener("implicit", listener(ssl, true));
        server = factory.createServer();
        server.start();
    }

    /**
     * Port 0 lets the OS pick a free port, which file() reads back from the running listener. The
     * passive address keeps data connections on loopback. TLS is set on both the control and the
     * data connection configuration, each with the same implicit flag.
     */
    private static org.apache.ftpserver.listener.Listener listener(SslConfigurationFactory ssl, boolean implicit) {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        if (ssl != null) {
            listener.setSslConfiguration(ssl.createSslConfiguration());
            listener.setImplicitSsl(implicit);
            data.setSslConfiguration(ssl.createSslConfiguration());
            data.setImplicitSsl(implicit);
        }
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        return listener.createListener();
    }

    @AfterClass public static void stop() {
        // server is still null if start failed before createServer.
        if (server != null) server.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    private static RemoteFile file(String protocol, String listener, boolean implicit, String password) {
        // The cast gives access to getListener, which reports the port the OS assigned to that
        // listener.
        int port = ((DefaultFtpServer) server).getListener(listener).getPort();
        return new RemoteFile(new ConnectionConfig(protocol, "127.0.0.1", port, "ann", password, "/media", "", "", true, implicit, ""), "clip.bin", DATA.length);
    }

    /**
     * Reads to the end and expects exactly DATA from offset onward. The finally block closes
     * remote even when the comparison fails, after try-with-resources has closed the stream.
     */
    private static void assertReadsFrom(RemoteFile remote, int offset) throws IOException {
        try (InputStream in = remote.openStream(offset)) {
            assertArrayEquals(Arrays.copyOfRange(DATA, offset, DATA.length), in.readAllBytes());
        } finally {
            remote.close();
        }
    }

    @Test public void readsOverFtpFromOffset() throws Exception {
        // Offset 1234 expects 300,000 - 1234 = 298,766 bytes.
        assertReadsFrom(file("ftp", "default", false, "secret"), 1234);
    }

    @Test public void readsOverExplicitAndImplicitFtps() throws Exception {
        assertReadsFrom(file("ftps", "explicit", false, "secret"), 0);
        // The implicit listener needs implicit = true in the config; from offset 70,000 the read
        // expects 230,000 bytes.
        assertReadsFrom(file("ftps", "implicit", true, "secret"), 70_000);
    }

    @Test public void refusesWrongPasswordAndPlainFtpsPort() {
        assertThrows(IOException.class, () -> file("ftp", "default", false, "wrong").openStream(0));
        // FTPS against a plain FTP server must fail instead of falling back to clear text.
        assertThrows(IOException.class, () -> file("ftps", "default", false, "secret").openStream(0));
    }
}
