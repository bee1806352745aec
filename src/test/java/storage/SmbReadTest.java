package storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import com.hierynomus.mssmb2.SMBApiException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Remote file reads over SMB from Debian's samba (smbd), started here on a free port of 127.0.0.1. Under Robolectric,
 * as smbj picks its Android security provider when android.os.Build is present.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmbReadTest {
    private static Process smbd;
    private static int port;
    private static final byte[] DATA = new byte[150_000];
    /**
     * smbpasswd -a adds an SMB entry for an existing system account, so the test logs in as the
     * user running it.
     */
    private static final String USER = System.getProperty("user.name");

    @BeforeClass public static void start() throws Exception {
        File dir = Files.createTempDirectory("smb-test").toFile();
        new Random(5).nextBytes(DATA);
        new File(dir, "share/media").mkdirs();
        Files.write(new File(dir, "share/media/clip.bin").toPath(), DATA);
        // Binding port 0 makes the OS pick a free port. The probe is closed at the end of the try
        // so that smbd can bind the same port.
        try (ServerSocket probe = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        String d = dir.getPath();
        File conf = new File(dir, "smb.conf");
        // Every state, lock, cache and log path points into the temp directory, and netbios is
        // off, so smbd listens only on the chosen port and touches no system paths.
        Files.writeString(conf.toPath(), "[global]\nserver role = standalone server\nworkgroup = WORKGROUP\nsmb ports = " + port
                + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\ndisable netbios = yes\nload printers = no\nprintcap name = /dev/null\ndisable spoolss = yes\n"
                + "private dir = " + d + "/private\nlock directory = " + d + "/lock\nstate directory = " + d + "/state\ncache directory = " + d + "/cache\n"
                + "pid directory = " + d + "/pid\nncalrpc dir = " + d + "/ncalrpc\nbinddns dir = " + d + "/bind\nlog file = " + d + "/log.smbd\n"
                + "passdb backend = tdbsam:" + d + "/private/passdb.tdb\n[files]\npath = " + d + "/share\nread only = yes\n");
        for (String sub : new String[] {"private", "lock", "state", "cache", "pid"}) new File(dir, sub).mkdirs();
        // With -s, smbpasswd reads the new password and its confirmation from stdin, hence
        // "secret" written twice. Closing the stream sends end of input.
        Process passwd = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", USER).redirectErrorStream(true).start();
        try (OutputStream in = passwd.getOutputStream()) {
            in.write("secret\nsecret\n".getBytes(StandardCharsets.UTF_8));
        }
        // stderr is merged into stdout, so a failure message carries smbpasswd's own output.
        if (passwd.waitFor() != 0) throw new IOException("smbpasswd failed: " + new String(passwd.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // --foreground keeps smbd a child of this JVM, so stop can end it, and its output goes to
        // smbd.out in the temp directory.
        smbd = new ProcessBuilder("smbd", "-s", conf.getPath(), "--foreground")
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
        // Tries to connect with a 200 ms timeout and sleeps 100 ms after each failure. It gives up
        // on the attempt after i = 100, 102 in all, or sooner if smbd has already exited.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                break;
            } catch (IOException notYet) {
                if (i > 100 || !smbd.isAlive()) throw new IOException("smbd did not start", notYet);
                Thread.sleep(100);
            }
        }
    }

    @AfterClass public static void stop() {
        if (smbd != null) {
            // Descendants go first, so processes forked by smbd do not outlive it.
            smbd.descendants().forEach(ProcessHandle::destroy);
            smbd.destroy();
        }
    }

    private static RemoteFile file(String password, String path) {
        return new RemoteFile(new ConnectionConfig("smb", "127.0.0.1", port, USER, password, "/media", "files", "WORKGROUP", true, false, ""), path, DATA.length);
    }

    @Test public void readsFromOffsetThroughTheShare() throws Exception {
        RemoteFile remote = file("secret", "clip.bin");
        // From offset 65,000 the read expects 85,000 bytes, spanning more than one 64 KiB span of
        // the file.
        try (InputStream in = remote.openStream(65_000)) {
            assertArrayEquals(Arrays.copyOfRange(DATA, 65_000, DATA.length), in.readAllBytes());
        } finally {
            remote.close();
        }
    }

    /**
     * Both a failed login and a missing file surface as SMBApiException from openStream.
     */
    @Test public void refusesWrongPasswordAndMissingFile() {
        assertThrows(SMBApiException.class, () -> file("wrong", "clip.bin").openStream(0));
        assertThrows(SMBApiException.class, () -> file("secret", "missing.bin").openStream(0));
    }
}
