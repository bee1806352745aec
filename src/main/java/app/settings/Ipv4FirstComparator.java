/*
 * Sorts InetAddress values by a key of 0 for IPv4 and 1 for anything else, so a stable sort keeps
 * the original order within each family.
 */
package app.settings;

import util.AppUtils;
import kotlin.jvm.internal.Intrinsics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Comparator;

// Orders IPv4 addresses before all others
public final class Ipv4FirstComparator<T> implements Comparator {
	@Override public final int compare (final Object a, final Object b) {
		int first = !((InetAddress) a instanceof Inet4Address) ? 1 : 0;
		int second = !((InetAddress) b instanceof Inet4Address) ? 1 : 0;
		return Intrinsics.compare(first, second);
	}
}
