/*
 * Verifies a TLS host name by comparing it with the host of the playable's URL. Square brackets
 * are trimmed from both first, so IPv6 literals match with or without them. A URL without a host
 * counts as an empty string.
 */
package app.player;

import android.net.Uri;

import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import kotlin.text.StringsKt;

public final class HostMatcher implements HostnameVerifier {
	public final Playable item;

	public HostMatcher(Playable owner) {
		item = owner;
	}

	// Accepts only the host named in the item's URL.
	@Override
	public final boolean verify(String hostname, SSLSession session) {
		var targetItem = item;
		return Objects.equals(
			StringsKt.trim(hostname, '[', ']'),
			StringsKt.trim(Objects.toString(Uri.parse(targetItem.url).getHost(), ""), '[', ']')
		);
	}
}
