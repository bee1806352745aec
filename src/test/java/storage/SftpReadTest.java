/*
 * Runs an Apache MINA SSHD server on an OS-chosen loopback port with a freshly generated 256-bit
 * EC host key, password login for ann/secret and an SFTP subsystem rooted at a temp directory.
 * Tests read media/clip.bin through RemoteFile and compare it with DATA. The host key's SHA-256
 * fingerprint from KeyUtils is the pin passed into ConnectionConfig, and the tests vary the
 * password and the pin.
 */
package storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import com.jcraft.jsch.JSchException;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.digest.BuiltinDigests;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Remote file reads over SFTP from an Apache MINA SSHD server on 127.0.0.1, refused without the host-key pin. */
public class SftpReadTest {
    private static SshServer server;
    private static String fingerprint;
    private static final byte[] DATA = new byte[200_000];

    @BeforeClass public static void start() throws Exception {
        File dir = Files.createTempDirectory("sftp-test").toFile();
        new Random(3).nextBytes(DATA);
        new File(dir, "media").mkdirs();
        Files.write(new File(dir, "media/clip.bin").toPath(), DATA);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair hostKey = generator.generateKeyPair();
        // The fingerprint takes the form "SHA256:" followed by unpadded base64. A 32-byte digest
        // is 44 base64 characters with one '=' of padding, 43 without, which is why the padded
        // variant and the fake pin below have those lengths.
        fingerprint = KeyUtils.getFingerPrint(BuiltinDigests.sha256, hostKey.getPublic());
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        server.setPasswordAuthenticator((user, password, session) -> user.equals("ann") && password.equals("secret"));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // The virtual file system roots each session at dir, so the "/media" directory in the
        // config maps to dir/media.
        server.setFileSystemFactory(new VirtualFileSystemFactory(dir.toPath()));
        server.start();
    }

    @AfterClass public static void stop() throws IOException {
        if (server != null) server.stop(true);
    }

    private static RemoteFile file(String password, String pin) {
        return new RemoteFile(new ConnectionConfig("sftp", "127.0.0.1", server.getPort(), "ann", password, "/media", "", "", true, false, pin), "clip.bin", DATA.length);
    }

    private static void assertReadsFrom(RemoteFile remote, int offset) throws IOException {
        try (InputStream in = remote.openStream(offset)) {
            assertArrayEquals(Arrays.copyOfRange(DATA, offset, DATA.length), in.readAllBytes());
        } finally {
            remote.close();
        }
    }

    @Test public void readsWithMatchingPin() throws Exception {
        // From offset 5000 the read expects 195,000 bytes.
        assertReadsFrom(file("secret", fingerprint), 5000);
        // The pin may carry base64 padding.
        assertReadsFrom(file("secret", fingerprint + "="), 0);
    }

    @Test public void refusesMissingOrOtherHostKeyAndWrongPassword() {
        // Same shape as a real pin (prefix plus 43 characters) but a different value, so only the
        // key comparison can reject it.
        String other = "SHA256:" + "A".repeat(43);
        assertThrows(JSchException.class, () -> file("secret", "").openStream(0));
        assertThrows(JSchException.class, () -> file("secret", other).openStream(0));
        assertThrows(JSchException.class, () -> file("wrong", fingerprint).openStream(0));
    }
}
