/*
 * Represents one remote file of known size and hands out streams from byte offsets, each over a
 * freshly created connection. openStream builds a connection for the configured protocol and
 * registers it in openConnections under that set's lock. It then opens the read and wraps it in a
 * stream that yields exactly size minus offset bytes and, on close, unregisters and closes its
 * connection. close() marks the file cancelled and closes every registered connection; after that
 * openStream refuses new streams. Holding the set's lock for both registration and cancellation
 * lets no connection opened during a close survive it.
 */
package storage;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import util.AppUtils;
import util.StoragePath;

public final class RemoteFile implements Closeable {
    public final ConnectionConfig config;
    public final String path;
    public final long size;
    /**
     * Connections behind streams that are still open; guarded by the set's own monitor and holding
     * RemoteConnection values.
     */
    public final LinkedHashSet openConnections;
    /**
     * Volatile so the quick check in openStream sees a close from another thread; the re-check
     * under the lock is the one that decides.
     */
    public volatile boolean cancelled;

    public RemoteFile(ConnectionConfig config, String path, long size) {
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(path, "path");
        this.config = config;
        this.path = path;
        this.size = size;
        openConnections = new LinkedHashSet();
        StoragePath.check(path);
        // Size must be non-negative.
        boolean condition = size >= 0L;
        if (!condition) {
            String message = "Failed requirement.".toString();
            throw new IllegalArgumentException(message);
        }
    }

    public InputStream openStream(long offset) throws IOException {
        // Offset may equal size, which yields an empty stream.
        if (offset < 0L || offset > size) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        } else if (cancelled) {
            throw new IllegalStateException("Check failed.".toString());
        } else {
            if (offset == size) {
                // Reading from the end needs no connection, e.g. size 100 and offset 100 return
                // zero bytes.
                return new ByteArrayInputStream(new byte[0]);
            } else {
                ConnectionConfig connConfig = config;
                Intrinsics.checkNotNullParameter(connConfig, "config");
                RemoteConnection connection;
                // ftp and ftps share FtpSession, which picks TLS itself; any other value throws
                // before a connection is made.
                switch (connConfig.protocol) {
                    case "ftp":
                    case "ftps":
                        connection = new FtpSession(connConfig);
                        break;
                    case "sftp":
                        connection = new SftpStorage(connConfig);
                        break;
                    case "smb":
                        connection = new SmbFileSystem(connConfig);
                        break;
                    case "webdav":
                        connection = new WebDavStorage(connConfig);
                        break;
                    default:
                        throw new IllegalStateException("Unsupported storage protocol".toString());
                }
                RemoteConnection conn = connection;
                try {
                    synchronized (openConnections) {
                        // If close ran after the check above, this throws, and the catch closes
                        // the new connection instead of registering it after the set was cleared.
                        if (!cancelled) {
                            openConnections.add(conn);
                        } else {
                            throw new IOException("Remote file cancelled");
                        }
                    }
                    InputStream innerStream = conn.openRead(offset, path);
                    class SafeStream extends FilterInputStream {
                        private boolean closed = false;
                        /**
                         * Byte budget for this stream, e.g. size 100 and offset 40 give 60.
                         */
                        private long remaining = size - offset;

                        SafeStream(InputStream in) {
                            super(in);
                        }

                        @Override
                        public int read() throws IOException {
                            // Single-byte reads go through the bulk read so the budget is kept in
                            // one place; masking maps the byte to 0–255.
                            byte[] buf = new byte[1];
                            int len = read(buf, 0, 1);
                            return len == -1 ? -1 : (buf[0] & 0xFF);
                        }

                        @Override
                        public int read(byte[] b, int off, int len) throws IOException {
                            Intrinsics.checkNotNullParameter(b, "buffer");
                            if (len == 0) {
                                return 0;
                            }
                            long r = remaining;
                            // Once the budget is spent this returns end of stream without reading
                            // further from the server.
                            if (r == 0L) {
                                return -1;
                            }
                            // The minimum never exceeds len, so the cast to int cannot overflow.
                            int maxLen = (int) Math.min(len, r);
                            int n = super.read(b, off, maxLen);
                            if (n < 0) {
                                // The data ending before the budget is used means the file is
                                // shorter than size, which is reported instead of returning a
                                // short read.
                                throw new IOException("Remote file ended early");
                            } else {
                                remaining -= n;
                                return n;
                            }
                        }

                        @Override
                        public void close() throws IOException {
                            if (closed) {
                                return;
                            }
                            closed = true;
                            try {
                                // The finally block unregisters and closes the connection even if
                                // closing the inner stream throws.
                                super.close();  // Close the inner stream
                            } finally {
                                LinkedHashSet set = openConnections;
                                synchronized(set) {
                                    openConnections.remove(conn);
                                }
                                // For FTP the inner stream has already disconnected the session; a
                                // second close is harmless because FtpSession.close swallows
                                // errors.
                                conn.close();
                            }
                        }
                    }

                    return new SafeStream(innerStream);
                } catch (Exception e) {
                    try {
                        LinkedHashSet set = openConnections;
                        synchronized(set) {
                            openConnections.remove(conn);
                        }
                    } finally {
                        conn.close();
                    }
                    throw e;
                }
            }
        }
    }

    public void close() {
        Iterable connections;
        // Setting the flag, copying and clearing under one lock means a racing openStream either
        // registered first, and is closed here, or sees cancelled.
        synchronized (openConnections) {
            cancelled = true;
            connections = CollectionsKt.toList(openConnections);  // Copy to list
            openConnections.clear();
        }

        // Connections are closed after the lock is released, and each close's errors are swallowed
        // so the remaining ones still get closed.
        for (Object element : connections) {
            Closeable closeable = (RemoteConnection) element;
            try {
                closeable.close();
            } catch (Throwable ignored) {}
        }
    }
}
