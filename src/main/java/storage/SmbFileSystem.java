package storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import util.StoragePath;

/** A file share over SMB2/3 (smbj): connect, log in with user, password and domain, open the share. */
public final class SmbFileSystem implements RemoteConnection {
    public final ConnectionConfig config;
    public final SMBClient client = new SMBClient();
    public Connection connection;
    public Session session;
    public DiskShare share;

    public SmbFileSystem(ConnectionConfig config) throws IOException {
        this.config = config;
        try {
            connection = client.connect(config.host, config.port);
            session = connection.authenticate(new AuthenticationContext(config.username, config.password.toCharArray(), config.domain));
            share = (DiskShare) session.connectShare(config.share);
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    @Override
    public InputStream openRead(long offset, String path) {
        if (offset < 0L) throw new IllegalArgumentException("Failed requirement.");
        // smbj takes share-relative paths with backslashes and no leading separator.
        String smbPath = StoragePath.resolve(config.root, path).replaceFirst("^/+", "").replace('/', '\\');
        File file = share.openFile(smbPath, EnumSet.of(AccessMask.GENERIC_READ), null, EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, null);
        return new SmbInputStream(offset, file);
    }

    @Override
    public void close() {
        // Closing the client closes its connections, and with them the sessions and shares.
        client.close();
    }
}
