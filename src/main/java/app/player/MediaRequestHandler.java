package app.player;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * The HTTP job of one LocalMediaServer client: answers GET or
 * HEAD with the item's bytes, honouring one Range, then closes the connection.
 */
public final class MediaRequestHandler implements Runnable {
	public final LocalMediaServer server;
	public final Socket socket;

	public MediaRequestHandler(LocalMediaServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
	}

	@Override
	public void run() {
		try (Socket client = socket) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = reader.readLine();
			if (requestLine == null) return;
			String method = requestLine.split(" ")[0];
			String range = null;
			for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) range = line.substring(colon + 1).trim();
			}
			OutputStream out = client.getOutputStream();
			if (!method.equals("GET") && !method.equals("HEAD")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			serve(method.equals("HEAD"), range, out);
		} catch (IOException error) {
			if (!server.closed) Log.w("RpPlayer", "System media request failed", error);
		} finally {
			synchronized (server.clientSockets) {
				server.clientSockets.remove(socket);
			}
		}
	}

	void serve(boolean head, String range, OutputStream out) throws IOException {
		Playable item = server.item;
		long start = 0;
		long end = -1;
		Matcher matcher = range == null ? null : LocalMediaServer.RANGE.matcher(range);
		boolean partial = matcher != null && matcher.matches() && !matcher.group(1).isEmpty();
		if (partial) {
			start = Long.parseLong(matcher.group(1));
			if (!matcher.group(2).isEmpty()) end = Long.parseLong(matcher.group(2));
		}
		long total;
		InputStream body;
		if (item.remoteFile != null) {
			total = item.remoteFile.size;
			if (partial && start >= total) {
				out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + total + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			body = head ? null : item.remoteFile.openStream(start);
		} else {
			HttpURLConnection connection = UrlCache.openConnection(item);
			if (partial) connection.setRequestProperty("Range", "bytes=" + start + "-" + (end >= 0 ? end : ""));
			int code = connection.getResponseCode();
			if (code != 200 && code != 206) {
				connection.disconnect();
				out.write(("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			String contentRange = connection.getHeaderField("Content-Range");
			long length = connection.getContentLengthLong();
			if (code == 206 && contentRange != null && contentRange.contains("/") && !contentRange.endsWith("*")) {
				total = Long.parseLong(contentRange.substring(contentRange.indexOf('/') + 1).trim());
			} else {
				total = length;
				partial = partial && code == 206;
				// A server that ignored the Range sends the whole body, which goes out whole as 200.
				if (code == 200) { start = 0; end = -1; }
			}
			body = new ConnectionClosingStream(connection, connection.getInputStream());
			if (head) body.close();
		}
		if (end < 0 || (total >= 0 && end >= total)) end = total - 1;
		long length = total < 0 ? -1 : end - start + 1;
		StringBuilder header = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
		header.append("Content-Type: ").append(item.mime.isEmpty() ? "application/octet-stream" : item.mime).append("\r\n");
		header.append("Accept-Ranges: bytes\r\nConnection: close\r\n");
		if (length >= 0) header.append("Content-Length: ").append(length).append("\r\n");
		if (partial && total >= 0) header.append(String.format(Locale.ROOT, "Content-Range: bytes %d-%d/%d\r\n", start, end, total));
		out.write(header.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		if (body == null || head) {
			out.flush();
			return;
		}
		try (InputStream in = body) {
			byte[] buffer = new byte[64 * 1024];
			long left = length;
			while (left != 0) {
				int read = in.read(buffer, 0, left < 0 ? buffer.length : (int) Math.min(buffer.length, left));
				if (read < 0) break;
				out.write(buffer, 0, read);
				if (left > 0) left -= read;
			}
			out.flush();
		}
	}
}
