package storage;

import java.io.FilterInputStream;
import java.io.IOException;

public final class SessionClosingStream extends FilterInputStream {
    public final FtpSession session;
    public boolean closed;

    public SessionClosingStream(k5.c_2 stream, FtpSession session) {
        super(stream);
        this.session = session;
    }

    @Override public void close() throws IOException {
        if (closed) return;
        closed = true;
        try {
            super.close();  // ← FilterInputStream.close()
        } finally {
            session.close();
        }
    }
}
