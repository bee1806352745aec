package app.player;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import app.tls.TlsIdentityFactory;

/**
 * The sender's own https URLs: put remembers the sender host each URL was offered by, and
 * openConnection opens one with the sender's certificate pinned to the item's fingerprint and
 * the host checked by HostMatcher.
 */
public final class UrlCache {
	static final int MAX_ENTRIES = 64;
	static final Map<String, String> hosts = new LinkedHashMap<String, String>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > MAX_ENTRIES;
		}
	};

	private UrlCache() {
	}

	public static synchronized void put(String url, String host) {
		hosts.put(url, host);
	}

	public static void remember(String url, String host) {
		put(url, host);
	}

	public static HttpURLConnection openConnection(Playable item) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
		connection.setConnectTimeout(10_000);
		connection.setReadTimeout(15_000);
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) connection;
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[]{new TlsIdentityFactory.PinnedTrustManager(item.fingerprint)}, new SecureRandom());
				https.setSSLSocketFactory(context.getSocketFactory());
			} catch (GeneralSecurityException error) {
				throw new IOException(error);
			}
			https.setHostnameVerifier(new HostMatcher(item));
		}
		return connection;
	}
}
