package tls

import platform.BouncyCastleCheck
import platform.Platform
import javax.net.ssl.SSLSocket
import org.bouncycastle.jsse.BCSSLSocket
import http.Protocol

/**
 * Socket adapter for BouncyCastle JSSE sockets.
 */
class BouncyCastleSocketAdapter : SocketAdapter {
    override fun isSupportedSocket(sslSocket: javax.net.ssl.SSLSocket): Boolean =
        sslSocket is BCSSLSocket

    override fun isSupported(): Boolean =
        BouncyCastleCheck.AVAILABLE

    override fun configureTls(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>,
    ) {
        // A socket that is not a BCSSLSocket is left untouched.
        val socket = sslSocket as? BCSSLSocket ?: return
        val params = socket.parameters
        params.applicationProtocols = Platform.Android.protocolNames(protocols).toTypedArray()
        // Assigned back so the edited ALPN list is applied to the socket.
        socket.parameters = params
    }

    override fun getApplicationProtocol(sslSocket: SSLSocket): String? {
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
        val FACTORY: AdapterSelector.Factory =
            object : AdapterSelector.Factory {
                // Matches only when the library is available and the socket is of its type.
                override fun matchesSocket(sslSocket: SSLSocket): Boolean =
                    BouncyCastleCheck.AVAILABLE && sslSocket is BCSSLSocket

                override fun create(sslSocket: SSLSocket): SocketAdapter =
                    BouncyCastleSocketAdapter()
            }
    }
}
