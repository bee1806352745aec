/*
 * Opens the byte stream for a Playable in priority order: its remote file from offset zero,
 * otherwise a UrlCache connection for non-external HTTPS, a plain connection with timeouts for
 * external media, or a content-resolver stream.
 */
package app.player

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL

internal class PlayerStreamOpener(
  private val item: Playable,
  private val host: PlayerHost,
) : () -> Any {
  override fun invoke(): Any =
    item.remoteFile?.openStream(0L) ?: when {
      item.url.startsWith("https://") && !item.externalMedia -> UrlCache.openConnection(item).let { connection -> HttpsStream(connection, connection.inputStream) }
      item.externalMedia -> (URL(item.url).openConnection() as HttpURLConnection)
        .apply { connectTimeout = 10_000; readTimeout = 15_000 }
        .let { connection -> HttpStream(connection, connection.inputStream) }
      else -> host.context.contentResolver.openInputStream(Uri.parse(item.url))!!
    }
}
