package app.player;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import app.ui.DispatchTask;

/**
 * Serves one item to MediaPlayer over loopback HTTP (GET and HEAD with Range), reading its
 * RemoteFile or the sender's own https URL through UrlCache. Only 127.0.0.1 is bound.
 */
public final class LocalMediaServer implements Closeable {
	static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
	public final Playable item;
	public final ServerSocket serverSocket;
	public final Set<Socket> clientSockets = new HashSet<>();
	public final ExecutorService executor = Executors.newCachedThreadPool();
	public final String url;
	public volatile boolean closed;

	public LocalMediaServer(Playable item) throws IOException {
		this.item = item;
		serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
		url = "http://127.0.0.1:" + serverSocket.getLocalPort() + "/media";
		executor.execute(new DispatchTask(13, this));
	}

	@Override
	public void close() {
		closed = true;
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		synchronized (clientSockets) {
			for (Socket socket : new ArrayList<>(clientSockets)) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
			clientSockets.clear();
		}
		executor.shutdownNow();
	}
}
