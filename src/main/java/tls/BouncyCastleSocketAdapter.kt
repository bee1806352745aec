package tls

import okhttp3.internal.platform.BouncyCastlePlatform
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter
import javax.net.ssl.SSLSocket
import org.bouncycastle.jsse.BCSSLSocket
import okhttp3.Protocol

/**
 * Socket adapter for BouncyCastle JSSE sockets.
 */
class BouncyCastleSocketAdapter : SocketAdapter {
    override fun matchesSocket(sslSocket: SSLSocket): Boolean =
        sslSocket is BCSSLSocket

    override fun isSupported(): Boolean =
        BouncyCastlePlatform.isSupported

    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>,
    ) {
        // A socket that is not a BCSSLSocket is left untouched.
        val socket = sslSocket as? BCSSLSocket ?: return
        val params = socket.parameters
        params.applicationProtocols = Platform.alpnProtocolNames(protocols).toTypedArray()
        // Assigned back so the edited ALPN list is applied to the socket.
        socket.parameters = params
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        // Unlike configureTls, a socket that is not a BCSSLSocket throws ClassCastException here.
        val socket = sslSocket as BCSSLSocket
        val result = socket.applicationProtocol
        return if (result == null || result == "") {
            null
        } else {
            result
        }
    }

    companion object {
        val FACTORY: DeferredSocketAdapter.Factory =
            object : DeferredSocketAdapter.Factory {
                // Matches only when the library is available and the socket is of its type.
                override fun matchesSocket(sslSocket: SSLSocket): Boolean =
                    BouncyCastlePlatform.isSupported && sslSocket is BCSSLSocket

                override fun create(sslSocket: SSLSocket): SocketAdapter =
                    BouncyCastleSocketAdapter()
            }
    }
}
