package tls

import android.annotation.SuppressLint
import android.net.ssl.SSLSockets
import android.os.Build
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.SocketAdapter
import java.io.IOException
import javax.net.ssl.SSLSocket
import okhttp3.Protocol

/**
 * NewApi lint is suppressed because the SSLSockets calls need API 29; isSupported() reports that
 * gate.
 */
@SuppressLint("NewApi")
class AndroidSocketAdapter : SocketAdapter {
    override fun matchesSocket(sslSocket: SSLSocket): Boolean =
        SSLSockets.isSupportedSocket(sslSocket)

    override fun isSupported(): Boolean =
        Platform.isAndroid && Build.VERSION.SDK_INT >= 29

    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>,
    ) {
        try {
            SSLSockets.setUseSessionTickets(sslSocket, true)
            val sslParameters = sslSocket.sslParameters
            sslParameters.applicationProtocols =
                Platform.alpnProtocolNames(protocols).toTypedArray()
            sslSocket.sslParameters = sslParameters
        } catch (e: IllegalArgumentException) {
            // Rethrown as IOException so callers treat a failed ALPN setup as a connection
            // failure.
            throw IOException("Android internal error", e)
        }
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        val alpnResult = sslSocket.applicationProtocol
        // An empty result is reported as null, meaning no protocol was negotiated.
        return if (alpnResult == null || alpnResult == "") {
            null
        } else {
            alpnResult
        }
    }
}
