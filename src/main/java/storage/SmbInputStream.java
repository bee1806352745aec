package storage;

import java.io.InputStream;

import f4.Intrinsics;
import n2.q_2;
import n2.r_2;

public final class SmbInputStream extends InputStream {
    public final m3.f_2 file;
    public long position;

    public SmbInputStream(long offset, m3.f_2 file) {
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
        Intrinsics.e(b, "buffer");

        if (len == 0) {
            return 0;
        } else {
            m3.f_2 localFile = file;
            long pos = position;
            m3.i_2 share = (m3.e_2)localFile.b_3;
            m2.h_2 fileId = localFile.c;
            q_2 request = new q_2(share.f, fileId, share.k, share.d, pos, Math.min(len, share.g));
            r_2 response = (r_2) m3.i_2.c(share.d(request), "Read", fileId, m3.i_2.o, share.h);
            int dataLen;
            if (((m2.q_2)response.a).j == 0xC0000011L) {  // STATUS_END_OF_FILE
                dataLen = -1;
            } else {
                byte[] data = response.f;
                dataLen = Math.min(len, data.length);
                System.arraycopy(data, 0, b, off, dataLen);
            }

            int n = dataLen;
            if (n > 0) {
                position += (long) n;
            }
            return n;
        }
    }

    @Override public void close() {
        file.c();
    }
}
