/*
 * Keeps a list of reachable LAN peers current using NSD. Service records are kept in services by
 * name, queued in pendingQueue and resolved one at a time under the resolving flag. Each resolved
 * record is checked against its TXT attributes and becomes a Candidate, which is probed on the
 * executor. PeerUpdateTask applies the probe result on the main thread, and peersCallback then
 * receives peerStore.values(). Setting closed stops further resolves, probes and posted callbacks.
 * register reads server's local port, so server must be set before it is called.
 */
package app.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import app.peers.PeerStore
import java.io.Closeable
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.Executors

// Обнаружение и публикация узлов через NSD: найденные сервисы по одному
// резолвятся, проверенные кандидаты пробуются в пуле из двух потоков, а
// итог публикуется в PeerStore.
class NsdDiscovery(
    context: Context,
    ownId: String,
    @JvmField
    val peersCallback: (List<LanPeer>) -> Unit,
    @JvmField
    val discoveredCallback: () -> Unit,
    @JvmField
    val failureCallback: () -> Unit,
    @JvmField
    val isSource: Boolean
) : Closeable {
    /**
     * A resolved record that passed validation, the peer built from it, and the UDP probe port
     * from its "probe" attribute. PeerUpdateTask compares instances by identity to drop results
     * for a candidate that has since been replaced.
     */
    data class Candidate(
        val info: NsdServiceInfo,
        val peer: LanPeer,
        val probe: Int
    )

    @JvmField
    val localId = ownId
    /**
     * Resolved records must also carry the role that matches isSource: "src" when true, "dst" when
     * false.
     */
    @JvmField
    val serviceType = if (isSource) "_rpfiles._tcp." else "_selvivia._tcp."
    @JvmField
    val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    @JvmField
    val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The current record for each service name. The resolve paths compare entries by reference, so
     * work started for an older record with the same name is ignored.
     */
    @JvmField
    val services = LinkedHashMap<String, NsdServiceInfo>()
    @JvmField
    val peerStore = PeerStore()
    /**
     * Records that passed validation, keyed by service name. A name with a candidate keeps its
     * peer when a later resolve of it is rejected or fails.
     */
    @JvmField
    val candidates = LinkedHashMap<String, Candidate>()
    /**
     * Names whose probe is still running. startResolve skips any name already in the set, and
     * PeerUpdateTask removes the name.
     */
    @JvmField
    val pendingNames = LinkedHashSet<String>()
    @JvmField
    var registrationListener: NsdManager.RegistrationListener? = null
    /**
     * Runs server starts and peer probes; at most two run at once. close stops it with
     * shutdownNow.
     */
    @JvmField
    val executor = Executors.newFixedThreadPool(2)
    /**
     * Records waiting for resolveNext. enqueue keeps at most one entry per service name.
     */
    @JvmField
    val pendingQueue = ArrayDeque<NsdServiceInfo>()
    @JvmField
    var discoveryListener: DiscoveryListener? = null
    @JvmField
    var multicastLock: WifiManager.MulticastLock? = null
    @JvmField
    var localName = ""
    @JvmField
    val decodeLoopRunnable = PeriodicRefresh(this)
    /** The main handler and the refresh loop under the names DiscoveryStart and PeriodicRefresh use. */
    @JvmField
    val handler = mainHandler
    @JvmField
    val listener = decodeLoopRunnable
    @JvmField
    var server: Server? = null
    @JvmField
    var serverStarting = false
    @JvmField
    var port = 0
    /**
     * True while a resolveService call is outstanding, so no second resolve starts.
     */
    @JvmField
    var resolving = false
    @JvmField
    var closed = false

    /**
     * Restarts the server if one is set, probes every candidate again and queues every known
     * record again. The loops run over ArrayList copies, so changes to the maps during a loop do
     * not disturb the iteration.
     */
    fun refresh() {
        val discoveryServer = server
        // While a start runs no other is attempted; ServiceRegisterTask resets serverStarting. A
        // failure is reported on the main thread.
        if (discoveryServer != null && !closed && !serverStarting) {
            serverStarting = true
            executor.execute {
                runCatching { discoveryServer.start(this) }
                    .onFailure { postToMain(failureCallback) }
            }
        }
        ArrayList(candidates.values).forEach(::startResolve)
        ArrayList(services.values).forEach(::enqueue)
    }

    /**
     * Runs only once because of the closed flag. Pending main-thread posts are removed first.
     * Exceptions from stopping discovery or unregistering are swallowed so the remaining teardown
     * still runs.
     */
    override fun close() {
        if (closed) return
        closed = true
        mainHandler.removeCallbacksAndMessages(null)
        discoveryListener?.let {
            try {
                nsdManager.stopServiceDiscovery(it)
            } catch (e: RuntimeException) {
            }
        }
        registrationListener?.let {
            try {
                nsdManager.unregisterService(it)
            } catch (e: RuntimeException) {
            }
        }
        multicastLock?.let { lock ->
            if (lock.isHeld) lock.release()
        }
        server?.close()
        // shutdownNow interrupts probes that are running; their results would be dropped anyway by
        // the closed check in postToMain.
        executor.shutdownNow()
        candidates.clear()
        pendingNames.clear()
        pendingQueue.clear()
        (peerStore.peers as LinkedHashMap<*, *>).clear()
        (peerStore.supersededNames as MutableSet<*>).clear()
        (peerStore.idToName as MutableMap<*, *>).clear()
        services.clear()
    }

    /**
     * The service name joins the first 8 characters of localId with 8 characters of a random UUID,
     * so each registration gets a fresh name. The TXT attributes set here are the ones
     * onServiceResolved checks.
     */
    fun register(port: Int, localName: String) {
        this.localName = localName
        val listener = NsdRegistrationListener(this)
        registrationListener = listener
        val info = NsdServiceInfo().apply {
            this.serviceName = "SelviVia-${localId.take(8)}-${UUID.randomUUID().toString().take(8)}"
            this.serviceType = this@NsdDiscovery.serviceType
            this.port = port
            setAttribute("id", localId)
            setAttribute("name", localName)
            setAttribute("role", if (isSource) "src" else "dst")
            setAttribute("v", "1")
            // checkNotNull throws IllegalStateException when server is null. This happens before
            // the try block, so that exception reaches the caller.
            setAttribute("probe", checkNotNull(server).localPort.toString())
        }
        try {
            nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: RuntimeException) {
            this.registrationListener = null
            // This runs synchronously on the caller's thread, not through postToMain.
            failureCallback()
        }
    }

    /**
     * Drops any older queued record with the same name, so only the newest one is resolved, then
     * starts resolving if nothing else is in progress.
     */
    fun enqueue(info: NsdServiceInfo) {
        pendingQueue.removeAll { it.serviceName == info.serviceName }
        pendingQueue.addLast(info)
        resolveNext()
    }

    fun startResolve(candidate: Candidate) {
        val name = candidate.info.serviceName
        // pendingNames.add returns false when a probe for this name is already running, so
        // duplicate probes are skipped.
        if (closed || !pendingNames.add(name)) return
        executor.execute {
            val reachable = UdpResponder.PeerProber.probe(candidate.peer, candidate.probe)
            postToMain(PeerUpdateTask(name, candidate, reachable))
        }
    }

    // Выполняет коллбэк на главном треде, если обнаружение ещё не закрыто.
    fun postToMain(callback: () -> Unit) {
        mainHandler.post { if (!closed) callback() }
    }

    /**
     * Takes the head of the queue. If services no longer holds that exact object (the record was
     * removed or replaced), the entry is skipped and the next one is tried recursively.
     */
    fun resolveNext() {
        if (closed || resolving || pendingQueue.isEmpty()) return
        val next = pendingQueue.removeFirst()
        if (services[next.serviceName] !== next) {
            resolveNext()
            return
        }
        resolving = true
        val resolveListener = ServiceResolver(next)
        try {
            @Suppress("DEPRECATION")
            nsdManager.resolveService(next, resolveListener)
        } catch (e: RuntimeException) {
            // Резолв отклонён: убираем запись сервиса и повторяем очередь чуть позже.
            resolving = false
            // A name that already has a validated candidate keeps its peer. Only unvalidated
            // entries are dropped here.
            if (!candidates.containsKey(next.serviceName)) {
                peerStore.remove(next.serviceName)
                peersCallback(peerStore.values())
            }
            mainHandler.postDelayed({ resolveNext() }, 500)
        }
    }

    /**
     * NSD may call these methods off the main thread, so both post their work to it. The queued
     * info is used for identity checks, while serviceInfo supplies the resolved host, port and
     * attributes. Each path clears resolving and calls resolveNext, so the queue keeps moving.
     */
    inner class ServiceResolver(private val info: NsdServiceInfo) : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            postToMain {
                resolving = false
                if (services[info.serviceName] === info && !candidates.containsKey(info.serviceName)) {
                    peerStore.remove(info.serviceName)
                    peersCallback(peerStore.values())
                }
                resolveNext()
            }
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            postToMain {
                resolving = false
                if (services[info.serviceName] === info) {
                    // TXT values arrive as bytes; null values become empty strings.
                    val attributes = serviceInfo.attributes.mapValues { (_, value) ->
                        value?.toString(Charsets.UTF_8).orEmpty()
                    }
                    val id = attributes["id"].orEmpty()
                    // Control and format characters are removed before the checks, so a name made
                    // only of such characters ends up empty and is rejected.
                    val name = attributes["name"].orEmpty().filterNot { ch ->
                        ch.isISOControl() || ch.category == CharCategory.FORMAT
                    }
                    val host = serviceInfo.host?.hostAddress.orEmpty()
                    // A missing or non-numeric probe attribute becomes 0, which fails the 1..65535
                    // check.
                    val probe = attributes["probe"]?.toIntOrNull() ?: 0
                    run {
                        // Size limits are in UTF-8 bytes. For example, a 100-letter Cyrillic name
                        // is 200 bytes and passes, but a 130-letter one is 260 bytes and is
                        // rejected. A record carrying this device's own id is rejected.
                        val isValid = attributes["v"] == "1" &&
                            attributes["role"] == (if (isSource) "src" else "dst") &&
                            id.isNotEmpty() &&
                            id.toByteArray(Charsets.UTF_8).size <= 128 &&
                            id != localId &&
                            name.isNotEmpty() &&
                            name.toByteArray(Charsets.UTF_8).size <= 256 &&
                            host.isNotEmpty() &&
                            serviceInfo.port in 1..65535 &&
                            probe in 1..65535
                        if (isValid) {
                            val peer = LanPeer(serviceInfo.port, id, name, host)
                            val candidate = Candidate(
                                info = info,
                                peer = peer,
                                probe = probe
                            )
                            candidates[info.serviceName] = candidate
                            startResolve(candidate)
                            // This leaves only the run block. peersCallback below still runs; the
                            // peer itself is added later by PeerUpdateTask.
                            return@run
                        }
                        candidates.remove(info.serviceName)
                        peerStore.remove(info.serviceName)
                    }
                    peersCallback(peerStore.values())
                }
                resolveNext()
            }
        }
    }

    // Итог пробы кандидата: при успехе пир заносится в хранилище, а прежнее
    // имя сервиса с тем же id вытесняется; иначе пир убирается.
    inner class PeerUpdateTask(
        private val name: String,
        private val candidate: Candidate,
        private val reachable: Boolean,
    ) : Function0<Unit> {
        @Suppress("UNCHECKED_CAST")
        override fun invoke() {
            // Clearing the name first lets a later startResolve probe it again.
            pendingNames.remove(name)
            // The result applies only while both the candidate and the record are still current.
            // Otherwise the candidate now stored under this name, if any, is probed.
            if (candidates[name] === candidate && services[name] === candidate.info) {
                if (reachable) {
                    val peer = candidate.peer
                    val supersededNames = peerStore.supersededNames as MutableSet<String>
                    // A name in supersededNames is never added to peers again by this task.
                    if (!supersededNames.contains(name)) {
                        val idToName = peerStore.idToName as MutableMap<String, String>
                        val peers = peerStore.peers as LinkedHashMap<String, LanPeer>
                        val currentName = idToName[peer.id]
                        // If the same id is already listed under another service name, that old
                        // name is marked superseded and its peer is removed. For example, id X
                        // listed as "SelviVia-aaaa-1111" that now resolves as "SelviVia-aaaa-2222"
                        // replaces the 1111 entry.
                        val nameToRemove = currentName?.takeUnless { it == name }
                        if (nameToRemove != null) {
                            supersededNames.add(nameToRemove)
                            peers.remove(nameToRemove)
                        }
                        idToName[peer.id] = name
                        peers[name] = peer
                    }
                } else {
                    (peerStore.peers as LinkedHashMap<*, *>).remove(name)
                }
                peersCallback(peerStore.values())
            } else {
                candidates[name]?.let { startResolve(it) }
            }
        }
    }
}

// The responder that answers this device's UDP probes.
typealias Server = UdpResponder
