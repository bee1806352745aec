package app.player;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.robolectric.shadows.ShadowLooper;

import storage.ConnectionConfig;
import storage.RemoteFile;

/** A WAV file made here (8 kHz mono 16-bit), served with Range support on 127.0.0.1 only. */
final class LoopbackMedia {
	static final int RATE = 8000;
	final byte[] wav;
	final MockWebServer server = new MockWebServer();
	final boolean secure;

	/**
	 * A null factory serves plain HTTP; seconds sets the length, so 30 gives 240000 samples,
	 * 480000 data bytes and a 480044-byte file.
	 */
	LoopbackMedia(int seconds, SSLSocketFactory https) throws IOException {
		wav = wav(seconds);
		secure = https != null;
		if (secure) server.useHttps(https, false);
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Only paths ending in /a.wav are found; any other name gets 404, which the tests
				// use for missing files.
				if (!request.getPath().endsWith("/a.wav")) return new MockResponse().setResponseCode(404);
				String range = request.getHeader("Range");
				// Only the start of the Range header is read: for "bytes=100-" the text from index
				// 6 to the dash is "100", and the body always runs to the last byte.
				int start = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
				MockResponse response = new MockResponse().setHeader("Content-Type", "audio/wav").setHeader("Accept-Ranges", "bytes")
						.setBody(new Buffer().write(wav, start, wav.length - start));
				return range == null ? response : response.setResponseCode(206).setHeader("Content-Range", "bytes " + start + "-" + (wav.length - 1) + "/" + wav.length);
			}
		});
		// Port 0 lets the system pick a free port, which url and remoteFile read back through
		// getPort.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
	}

	/** a.wav as a file on WebDAV storage, which this server also is. */
	RemoteFile remoteFile() {
		return new RemoteFile(new ConnectionConfig("webdav", "127.0.0.1", server.getPort(), "u", "p", "/", "", "", false, false, ""), "a.wav", wav.length);
	}

	String url(String name) {
		return (secure ? "https" : "http") + "://127.0.0.1:" + server.getPort() + "/" + name;
	}

	void close() throws IOException {
		server.shutdown();
	}

	static byte[] wav(int seconds) {
		int samples = RATE * seconds;
		ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		// The format chunk declares PCM, one channel, 8000 Hz, 16000 bytes per second, a 2-byte
		// frame and 16 bits per sample; the RIFF size is the file length minus 8.
		b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(samples * 2);
		for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(i * 2 * Math.PI * 440 / RATE) * 8000));
		return b.array();
	}

	/** Runs the main looper (and the virtual clock) until the condition holds or 60 s pass. */
	static boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
		// Wall time bounds the loop while each pass moves the virtual clock 10 ms; the 5 ms sleep
		// gives server and player threads real time between passes.
		while (System.nanoTime() < end) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) return true;
			Thread.sleep(5);
		}
		return condition.getAsBoolean();
	}
}
