package tls

import okhttp3.internal.platform.ConscryptPlatform
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter
import java.security.Security
import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt
import okhttp3.Protocol

/**
 * Socket adapter for Conscrypt sockets.
 */
class ConscryptSocketAdapter : SocketAdapter {
    override fun matchesSocket(sslSocket: SSLSocket): Boolean =
        Conscrypt.isConscrypt(sslSocket)

    override fun isSupported(): Boolean =
        ConscryptPlatform.isSupported

    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>,
    ) {
        // A socket that is not a Conscrypt socket is left untouched.
        if (matchesSocket(sslSocket)) {
            Conscrypt.setUseSessionTickets(sslSocket, true)
            Conscrypt.setApplicationProtocols(
                sslSocket,
                Platform.alpnProtocolNames(protocols).toTypedArray(),
            )
        }
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? =
        when {
            // Returns null for a socket that is not a Conscrypt socket. The Conscrypt result is
            // passed through without mapping empty to null.
            matchesSocket(sslSocket) -> Conscrypt.getApplicationProtocol(sslSocket)
            else -> null
        }

    companion object {
        val FACTORY: DeferredSocketAdapter.Factory =
            object : DeferredSocketAdapter.Factory {
                // Requires the provider to be installed, not just available as isSupported()
                // checks.
                override fun matchesSocket(sslSocket: SSLSocket): Boolean =
                    Security.getProvider("Conscrypt") != null &&
                        Conscrypt.isConscrypt(sslSocket)

                override fun create(sslSocket: SSLSocket): SocketAdapter = ConscryptSocketAdapter()
            }
    }
}
