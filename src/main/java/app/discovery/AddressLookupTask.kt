/*
 * Finds this device's local addresses or closes the core client, depending on the type code. Type
 * 0 reads the addresses of Wi-Fi and Ethernet networks from ConnectivityManager. If none are
 * found, it falls back to site-local IPv4 addresses of the interfaces that are up. It sorts them
 * with Ipv4FirstComparator and hands them to the main thread as one newline-joined string inside a
 * LocalIpAction. Any other type closes owner.coreClient and clears it.
 */
package app.discovery

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.settings.Ipv4FirstComparator
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

class AddressLookupTask(
    private val owner: HubActivityBase,
    private val type: Int,
) : Runnable {
    override fun run() {
        when (type) {
            0 -> {
                // Any exception here, such as a missing permission, gives an empty list, so the
                // interface fallback below runs instead.
                val activeAddresses = runCatching {
                    val connectivity = owner.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    connectivity.allNetworks.mapNotNull { network ->
                        val capabilities = connectivity.getNetworkCapabilities(network)
                        // A network whose capabilities are null is skipped as well, because the
                        // safe call yields null, which is not true.
                        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true &&
                            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) != true
                        ) {
                            return@mapNotNull null
                        }
                        (connectivity.getLinkProperties(network)?.linkAddresses ?: emptyList()).map { it.address }
                    }.flatten().filter { !it.isLoopbackAddress && !it.isLinkLocalAddress && !it.isAnyLocalAddress }
                }.getOrDefault(emptyList())
                // Fall back to site-local IPv4 addresses of all active interfaces
                val addresses = activeAddresses.ifEmpty {
                    runCatching {
                        Collections.list(NetworkInterface.getNetworkInterfaces())
                            .filter { it.isUp && !it.isLoopback }
                            .flatMap { Collections.list(it.inetAddresses) }
                            .filter { it is Inet4Address && it.isSiteLocalAddress }
                    }.getOrDefault(emptyList())
                }
                // The addresses are deduplicated after conversion to host strings, so one address
                // seen on two networks is listed once. An empty list posts an empty string.
                owner.postToMain(LocalIpAction(
                    owner,
                    addresses.sortedWith(Ipv4FirstComparator<InetAddress>() as Comparator<InetAddress>).mapNotNull { it.hostAddress }
                        .distinct().joinToString("\n"),
                ))
            }
            else -> {
                // Closing comes before clearing the field, so the client is released before later
                // readers see null.
                owner.coreClient?.close()
                owner.coreClient = null
            }
        }
    }
}
