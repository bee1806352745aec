package tls

import platform.ConscryptCheck
import platform.Platform
import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt
import http.Protocol

/**
 * Socket adapter for Conscrypt sockets.
 */
class ConscryptSocketAdapter : SocketAdapter {
    override fun isSupportedSocket(sslSocket: SSLSocket): Boolean =
        Conscrypt.isConscrypt(sslSocket)

    override fun isSupported(): Boolean =
        ConscryptCheck.AVAILABLE

    override fun configureTls(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>,
    ) {
        // A socket that is not a Conscrypt socket is left untouched.
        if (isSupportedSocket(sslSocket)) {
            Conscrypt.setUseSessionTickets(sslSocket, true)
            Conscrypt.setApplicationProtocols(
                sslSocket,
                Platform.Android.protocolNames(protocols).toTypedArray(),
            )
        }
    }

    override fun getApplicationProtocol(sslSocket: SSLSocket): String? =
        when {
            // Returns null for a socket that is not a Conscrypt socket. The Conscrypt result is
            // passed through without mapping empty to null.
            isSupportedSocket(sslSocket) -> Conscrypt.getApplicationProtocol(sslSocket)
            else -> null
        }

    companion object {
        val FACTORY: AdapterSelector.Factory =
            object : AdapterSelector.Factory {
                // Requires the provider to be installed, not just available as isSupported()
                // checks.
                override fun matchesSocket(sslSocket: SSLSocket): Boolean =
                    ConscryptCheck.Provider.isInstalled() &&
                        Conscrypt.isConscrypt(sslSocket)

                override fun create(sslSocket: SSLSocket): SocketAdapter = ConscryptSocketAdapter()
            }
    }
}
