/*
 * Runs off the caller's thread, checks that the URL is a plain http(s) address with a host and no
 * user info, then makes one request with a Range header. The name comes from the
 * Content-Disposition header. For images, the first bytes are read into memory and parsed for the
 * EXIF original date. Any outcome is posted as a PostResultTask to DlnaController.mainHandler. A
 * URL that fails the check throws before a connection opens, and then nothing is posted.
 */
package app.airplay

import com.selvivia.dst.DlnaNative
import dlna.PostResultTask
import android.media.ExifInterface
import mirror.decode.DateFormatter
import mirror.decode.ImageNameResolver
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * Fetches the file name and, for images, the EXIF capture date of a media URL,
 * then posts the result for the native DLNA side on the main handler.
 */
class MetadataFetchTask(
    private val url: String,
    private val parsed: ReceiverMedia,
    private val dlna: DlnaNative,
    private val requestId: Long
) : Runnable {

    override fun run() {
        // Only an "image/" prefix of the MIME type matters.
        val contentType = parsed.item.mime

        // require throws IllegalArgumentException for other schemes, a missing or blank host, or
        // credentials in the URL.
        val uri = URI(url)
        require(
            uri.scheme in listOf("http", "https") &&
                    uri.host != null &&
                    !uri.host.isBlank() &&
                    uri.userInfo == null
        )

        val connection = URL(url).openConnection() as HttpURLConnection
        // disconnect runs whether extraction returns or throws.
        val result = try {
            extractMetadataResult(connection, contentType)
        } finally {
            connection.disconnect()
        }

        DlnaController.mainHandler.post(PostResultTask(dlna, requestId, result))
    }

    private fun extractMetadataResult(
        connection: HttpURLConnection,
        contentType: String
    ): ImageNameResolver.ResolveResult {
        val filename: String = try {
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            val isImage = contentType.startsWith("image/")
            // Non-image media asks only for byte 0, because only the headers are needed.
            val maxRead = if (isImage) FILE_STRING_FETCH_LIMIT_BYTES else 1
            connection.setRequestProperty("Range", "bytes=0-${maxRead - 1}")

            // A non-2xx status yields the default result. An exception here yields a result with
            // an empty name instead.
            if (connection.responseCode !in 200..299) {
                return ImageNameResolver.ResolveResult()
            }

            val contentDisposition = connection.getHeaderField("Content-Disposition") ?: ""
            ImageNameResolver.parseContentDisposition(contentDisposition)
        } catch (e: Exception) {
            return ImageNameResolver.ResolveResult("")
        }

        if (!contentType.startsWith("image/")) {
            return ImageNameResolver.ResolveResult(filename)
        }

        try {
            val outputStream = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(FILE_BUFFER_BYTES)
                // Stops at the byte limit, at end of stream, or on thread interruption. For
                // example, after 520000 bytes, fetchSize is 4288.
                while (outputStream.size() < FILE_STRING_FETCH_LIMIT_BYTES) {
                    if (Thread.currentThread().isInterrupted) break
                    val fetchSize =
                        (FILE_STRING_FETCH_LIMIT_BYTES - outputStream.size()).coerceAtMost(
                            FILE_BUFFER_BYTES
                        )
                    val read = input.read(buffer, 0, fetchSize)
                    if (read < 0) break
                    outputStream.write(buffer, 0, read)
                }
            }

            val bytes = outputStream.toByteArray()
            // A missing date tag is passed to DateFormatter as an empty string. A read or parse
            // failure keeps the file name without a date.
            val tagDate = ExifInterface(bytes.inputStream()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: ""
            return ImageNameResolver.ResolveResult(filename, DateFormatter.format(tagDate))
        } catch (ex: Exception) {
            return ImageNameResolver.ResolveResult(filename)
        }
    }

    private companion object {
        // Most bytes read from an image when looking for its EXIF data.
        const val FILE_STRING_FETCH_LIMIT_BYTES = 524288
        /**
         * Size of the reusable read buffer, which is also the most bytes requested per read call.
         */
        const val FILE_BUFFER_BYTES = 8192
    }
}
