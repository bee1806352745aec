/*
 * Wraps a body stream so that one close also ends the OkHttp response it came from.
 */
package storage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/** A response body's stream that closes the response with it. */
public final class ResourceInputStream extends FilterInputStream {
    public final Response response;

    public ResourceInputStream(InputStream in, Response response) {
        super(in);
        this.response = response;
    }

    @Override public void close() throws IOException {
        // The finally closes the response even when closing the body stream throws.
        try {
            super.close();
        } finally {
            response.close();
        }
    }
}
