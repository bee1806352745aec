package app.player

import com.google.android.exoplayer2.upstream.DataSource
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks an external http(s) URL for its Content-Type off the main thread, so an HLS or DASH stream
 * without a telling name still gets its source type; then prepares the source on the main thread
 * if no newer load or stop came in between.
 */
class SourceLoadTask(
  private val item: Playable,
  private val player: ExoMediaPlayer,
  private val generation: Int,
  private val factory: DataSource.Factory,
) : Runnable {
  override fun run() {
    val contentType = try {
      val connection = URL(item.url).openConnection() as HttpURLConnection
      connection.connectTimeout = 10_000; connection.readTimeout = 15_000; connection.requestMethod = "HEAD"
      try { connection.contentType.orEmpty().lowercase() } finally { connection.disconnect() }
    } catch (error: Exception) { "" }
    val mime = when {
      contentType.contains("mpegurl") -> "application/vnd.apple.mpegurl"
      contentType.contains("dash+xml") -> "application/dash+xml"
      else -> item.mime
    }
    player.mainHandler.post {
      if (!player.released && generation == player.loadGeneration) ExoMediaPlayer.prepareSource(item, factory, player, mime)
    }
  }
}
