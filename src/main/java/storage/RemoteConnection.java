/*
 * Opens a remote file as a stream starting at a byte offset.
 */
package storage;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface RemoteConnection extends Closeable {
    InputStream openRead(long offset, String path) throws IOException;
}
