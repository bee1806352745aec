/*
 * Turns a playable item's image into a drawable: one lambda picks the input stream and
 * AppUtils.loadBitmap decodes it.
 */
package compat

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import app.common.AppUtils
import app.player.ConnectionClosingStream
import app.player.Playable
import app.player.UrlCache
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object ImageLoaders {
  /** Reads and decodes the item's image: remote file, own https URL, external URL or content URI. */
  @JvmStatic
  fun prefetchImage(context: Context, item: Playable): Drawable {
    val bitmap = AppUtils.loadBitmap {
      // The remote file, read from offset 0, takes precedence, and the URL is examined only when
      // it is null; an https URL of an external item falls through to the plain connection branch.
      item.remoteFile?.openStream(0L) ?: when {
        item.url.startsWith("https://") && !item.externalMedia -> UrlCache.openConnection(item).let { ConnectionClosingStream(it, it.inputStream) }
        item.url.startsWith("http://") || item.url.startsWith("https://") -> (URL(item.url).openConnection() as HttpURLConnection)
          .apply { connectTimeout = 10_000; readTimeout = 15_000 }.let { ConnectionClosingStream(it, it.inputStream) }
        else -> context.contentResolver.openInputStream(Uri.parse(item.url)) ?: throw IOException("Missing image")
      }
    }
    // The bitmap is wrapped with the context's resources so that it gets the screen's density.
    return BitmapDrawable(context.resources, bitmap)
  }
}
