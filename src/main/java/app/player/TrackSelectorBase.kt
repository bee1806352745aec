package app.player

import android.content.Context
import com.google.android.exoplayer2.DefaultRenderersFactory

/**
 * The renderers factory of the ExoPlayer engine. pendingKeys holds the renderer indices that were
 * disabled for an item; the next load enables them again.
 */
class TrackSelectorBase(context: Context) : DefaultRenderersFactory(context) {
  var parametersEnabled: Boolean = false
  val pendingKeys: MutableSet<Int> = LinkedHashSet()
}
