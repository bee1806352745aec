package app.peers

import app.discovery.LanPeer

/** The peers that NsdDiscovery lists, keyed by service name, with the names a newer one replaced. */
class PeerStore {
    @JvmField val peers = LinkedHashMap<String, LanPeer>()
    @JvmField val supersededNames = LinkedHashSet<String>()
    @JvmField val idToName = LinkedHashMap<String, String>()

    /** The peers map under the name ServiceLostAction uses. */
    @JvmField val map = peers

    fun remove(name: String) {
        peers.remove(name)
    }

    fun values(): List<LanPeer> = peers.values.toList()

    fun peers(): List<LanPeer> = values()
}
