/*
 * Wraps an FTP data stream so that closing it also disconnects its FtpSession; repeat closes
 * return without touching either.
 */
package storage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SessionClosingStream extends FilterInputStream {
    public final FtpSession session;
    public boolean closed;

    public SessionClosingStream(InputStream stream, FtpSession session) {
        super(stream);
        this.session = session;
    }

    @Override public void close() throws IOException {
        if (closed) return;
        closed = true;
        try {
            super.close();  // ← FilterInputStream.close()
        } finally {
            // In a finally block, so the session disconnects even when closing the stream fails.
            session.close();
        }
    }
}
