package app.player

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.IOException
import java.io.InputStream

/**
 * Data sources for items ExoPlayer cannot open itself: mode 0 reads the item's RemoteFile from the
 * requested offset, mode 1 reads the sender's own https URL through UrlCache with a Range request.
 */
class ExoDataFactory(private val item: Playable, private val mode: Int) : DataSource.Factory {
  override fun createDataSource(): DataSource = ItemDataSource()

  inner class ItemDataSource : BaseDataSource(true) {
    private var stream: InputStream? = null
    private var uri: Uri? = null
    private var remaining = C.LENGTH_UNSET.toLong()
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
      uri = dataSpec.uri
      transferInitializing(dataSpec)
      val available: Long
      if (mode == 0) {
        val file = item.remoteFile ?: throw IOException("No remote file")
        stream = file.openStream(dataSpec.position)
        available = file.size - dataSpec.position
      } else {
        val connection = UrlCache.openConnection(item)
        if (dataSpec.position > 0) connection.setRequestProperty("Range", "bytes=${dataSpec.position}-")
        val code = connection.responseCode
        if (code !in 200..299) { connection.disconnect(); throw IOException("HTTP $code for ${item.url}") }
        val input = ConnectionClosingStream(connection, connection.inputStream)
        // Kept first, so that close() also ends the connection when the skip below fails.
        stream = input
        // A server that ignores the Range header sends the whole body: skip to the offset.
        if (code == 200 && dataSpec.position > 0) {
          var left = dataSpec.position
          while (left > 0) { val skipped = input.skip(left); if (skipped <= 0) { if (input.read() < 0) throw IOException("Short body"); left-- } else left -= skipped }
        }
        val length = connection.contentLengthLong
        available = if (length < 0) C.LENGTH_UNSET.toLong() else if (code == 200) length - dataSpec.position else length
      }
      remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else available
      opened = true
      transferStarted(dataSpec)
      return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
      if (length == 0) return 0
      if (remaining == 0L) return C.RESULT_END_OF_INPUT
      val wanted = if (remaining < 0) length else minOf(remaining, length.toLong()).toInt()
      val read = stream!!.read(buffer, offset, wanted)
      if (read < 0) return C.RESULT_END_OF_INPUT
      if (remaining > 0) remaining -= read
      bytesTransferred(read)
      return read
    }

    override fun getUri(): Uri? = uri

    override fun close() {
      try { stream?.close() } finally {
        stream = null
        if (opened) { opened = false; transferEnded() }
      }
    }
  }
}
