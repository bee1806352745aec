/*
 * Wraps an HTTP response stream so closing it also disconnects its connection. The finally block
 * still disconnects when closing the stream throws.
 */
package app.player;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class ConnectionClosingStream extends FilterInputStream {
	public final HttpURLConnection connection;

	public ConnectionClosingStream(HttpURLConnection connection, InputStream inputStream) {
		super(inputStream);
		this.connection = connection;
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			connection.disconnect();
		}
	}
}
