package app.player;

import android.net.Uri;

import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class HostMatcher implements HostnameVerifier {
	public final Playable item;

	public HostMatcher(Playable owner) {
		item = owner;
	}

	// Accepts only the host named in the item's URL.
	@Override
	public final boolean verify(String hostname, SSLSession session) {
		var targetItem = item;
		// A URL without a host is compared as an empty string. The session itself is never
		// inspected.
		return Objects.equals(
			j4.p_2.P1(hostname, '[', ']'),
			j4.p_2.P1(Objects.toString(Uri.parse(targetItem.url).getHost(), ""), '[', ']')
		);
	}
}
