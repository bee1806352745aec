/*
 * Reads files from a WebDAV server over plain HTTP GET with Basic authentication and a byte-range
 * header. openRead builds the URL from config.root and the path, and it records the call so close
 * can cancel it. It checks that the server honoured the requested offset and then returns a stream
 * that owns the response. close cancels the current call, cancels all dispatcher calls, evicts
 * pooled connections and shuts down the executor.
 */
package storage

import okhttp3.Call
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import util.StoragePath
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

class WebDavStorage(private val config: ConnectionConfig) : RemoteConnection {
    /**
     * With redirects disabled, a 3xx reply reaches openRead and fails its status check.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    // The call whose body is being read: execute() has returned, so dispatcher.cancelAll() no longer reaches it.
    @Volatile private var call: Call? = null

    override fun openRead(offset: Long, path: String): InputStream {
        require(offset >= 0L)
        // Empty segments are dropped, so "a//b" becomes two segments. Identity encoding keeps the
        // range offsets counting raw body bytes.
        val request = Request.Builder()
            .url(HttpUrl.Builder()
                .scheme(if (config.secure) "https" else "http")
                .host(config.host)
                .port(config.port)
                .apply { StoragePath.resolve(config.root, path).trimStart('/').split('/').filter(String::isNotEmpty).forEach { addPathSegment(it) } }
                // Keep the trailing slash of directory paths
                .apply { if (path.isNotEmpty() && path[path.lastIndex] == '/') build().encodedPath.takeIf { it != "/" }?.let { addPathSegment("") } }
                .build())
            .header("Authorization", Credentials.basic(config.username, config.password, Charsets.UTF_8))
            .header("Accept-Encoding", "identity")
            .header("Range", "bytes=$offset-")
            .get()
            .build()
        // The call is stored before execute(), so close can cancel it while the body is being
        // read.
        val response = client.newCall(request).also { call = it }.execute()
        return try {
            // At offset 0, both 200 and 206 are accepted. At offset 500, only 206 is accepted,
            // because a 200 would resend the file from byte 0.
            if (response.code !in setOf(200, 206) || (offset > 0L && response.code != 206))
                throw IOException("WebDAV range HTTP ${response.code}")
            // For offset 500, the header must start with "bytes 500-".
            if (response.code == 206 && response.header("Content-Range")?.startsWith("bytes $offset-") != true)
                throw IOException("Invalid WebDAV range")
            val source = response.body?.source() ?: throw IOException("Empty WebDAV response")
            // The response stays open here, and ResourceInputStream receives it along with the
            // body stream.
            ResourceInputStream(source.inputStream(), response)
        } catch (e: Exception) {
            // On any failure the response is closed so its connection is released before the
            // exception propagates.
            response.close()
            throw e
        }
    }

    override fun close() {
        // Closes the socket, so a read blocked on the body ends now.
        call?.cancel()
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
        client.dispatcher.executorService.shutdown()
    }
}
