/*
 * Streams an SMB file through positioned reads, starting at a given offset and advancing its own
 * position by each count returned. The single-byte read goes through the bulk read and masks the
 * byte to 0–255. Closing the stream closes the file handle.
 */
package storage;

import java.io.InputStream;

import com.hierynomus.smbj.share.File;

import kotlin.jvm.internal.Intrinsics;

public final class SmbInputStream extends InputStream {
    public final File file;
    public long position;

    public SmbInputStream(long offset, File file) {
        super();
        this.file = file;
        position = offset;
    }

    @Override public int read() {
        byte[] buf = new byte[1];
        int num = read(buf, 0, 1);
        if (num != -1) {
            return buf[0] & 0xFF;
        } else {
            return -1;
        }
    }

    @Override public int read(byte[] b, int off, int len) {
        Intrinsics.checkNotNullParameter(b, "buffer");

        if (len == 0) {
            return 0;
        } else {
            long pos = position;
            int dataLen;
            // -1 at the end of the file (STATUS_END_OF_FILE).
            dataLen = file.read(b, pos, off, len);

            int n = dataLen;
            // Only positive counts move the position, so an end-of-file -1 leaves it unchanged.
            if (n > 0) {
                position += (long) n;
            }
            return n;
        }
    }

    @Override public void close() {
        file.close();
    }
}
