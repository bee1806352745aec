/*
 * Plays one Playable at a time, either through a MediaPlayer drawing into a TextureView or, when
 * the mime type starts with image/, in an ImageView, and pushes a PlaybackState to a single
 * listener after each change. load() tears down the previous player and then does one of two
 * things: it hands image decoding to the single-thread executor, or it builds a MediaPlayer that
 * prepares asynchronously. The listener objects registered there receive this instance and share
 * the state string, the prepared flag and the generation counter. Once release() has run, the
 * load, play, pause, seek, volume and stop calls return immediately.
 */
package app.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.dispatch.RenderTask
import com.selvivia.dst.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.round
import mirror.decode.FpsCounter
import storage.RemoteFile

/** Player backed by [MediaPlayer]; image items are shown in an [ImageView] instead. */
class SystemPlayer(internal val context: Context) : PlayerBackend {
  internal val container = FrameLayout(context).apply {
    setBackgroundColor(context.resources.getColor(R.color.selvivia_black))
  }
  internal val textureView = TextureView(context)
  @JvmField
  internal val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
  @JvmField
  internal val mainHandler = Handler(Looper.getMainLooper())
  /**
   * A single thread, so image render tasks run one after another; release() calls shutdownNow on
   * it.
   */
  internal val executor = Executors.newSingleThreadExecutor()
  internal val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  /**
   * Fixed at true, so volume changes go to the system music stream while effectiveVolume keeps the
   * MediaPlayer at full gain.
   */
  internal val useSystemVolume = true
  internal val verboseLogging = true
  @JvmField
  internal var mediaPlayer: MediaPlayer? = null
  @JvmField
  internal var surface: Surface? = null
  internal var stateListener: (PlaybackState) -> Unit = {}
  internal var dataSource: LocalMediaServer? = null
  internal var item: Playable? = null
  @JvmField
  internal var state = "idle"
  @JvmField
  internal var generation = 0
  @JvmField
  internal var released = false
  internal var prepared = false
  @JvmField
  internal var playWhenReady = false
  internal var hasAudioFocus = false
  @JvmField
  internal var pausedByUser = false
  internal var loading = false
  @JvmField
  internal var playRequested = true
  @JvmField
  internal var durationMs = 0L
  @JvmField
  internal var basePositionMs = 0L
  @JvmField
  internal var playStartTime = 0L
  internal var pendingSeekMs: Long? = null
  internal var bufferedPercent = 0
  internal var seekable = true
  internal var volume = 1f
  internal var aspectRatio = 16f / 9f
  @JvmField
  internal val videoSizeTracker = FpsCounter(0)
  internal val audioFocusListener = AudioFocusListener(0, this)

  init {
    container.addView(textureView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
    container.addView(imageView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    textureView.surfaceTextureListener = PlayerSurfaceListener(this)
    // Only changes in size re-run updateLayout; a move that keeps the size leaves the texture view
    // alone.
    container.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
      if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
        updateLayout()
      }
    }
    mainHandler.post(PlaybackLoop(this))
  }

  override fun getView(): View = container

  override fun getRenderer(): FpsCounter.Snapshot? {
    // A snapshot is offered only for a prepared item that is not audio-only, and only once the
    // tracker holds a non-zero width and height.
    if (prepared && !isReady()) {
      val snapshot = videoSizeTracker.snapshot()
      if (snapshot.width > 0 && snapshot.height > 0) return snapshot
    }
    return null
  }

  override fun addStateListener(listener: (PlaybackState) -> Unit) {
    stateListener = listener
  }

  override fun getAudioTrackId(): String? = selectedTrackId

  /**
   * Answers whether the item is audio-only. With a track list, it needs an audio track and no
   * video track; without one, it falls back to a mime type starting with audio/. Images and an
   * empty player always give false.
   */
  override fun isReady(): Boolean {
    if (isImage || item == null) return false
    val tracks = if (prepared) runCatching { mediaPlayer?.trackInfo?.toList().orEmpty() }.getOrDefault(emptyList()) else emptyList()
    return if (tracks.isEmpty()) item?.mime?.startsWith("audio/") == true
    else tracks.any { it.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO } &&
      tracks.none { it.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO }
  }

  override fun load(playable: Playable) {
    if (released) return
    resetPlayer()
    // resetPlayer() closes the previous item's remote file, so the new item works on a fresh handle.
    val remoteFile = playable.remoteFile
    val preservedFile = if (remoteFile != null) RemoteFile(remoteFile.config, remoteFile.path, remoteFile.size) else null
    val loaded = playable.withRemoteFile(preservedFile)
    item = loaded
    val loadGeneration = generation
    // Images take their display time from the item when it is zero or more; a negative value
    // leaves the duration at 0, which keeps the image position at 0 and makes it unseekable.
    durationMs = if (isImage && loaded.imageDurationMs >= 0L) loaded.imageDurationMs else 0L
    basePositionMs = 0L
    pendingSeekMs = null
    bufferedPercent = 0
    playRequested = true; loading = false; seekable = true; state = "loading"; selectedTrackId = null; selectedTrackIndex = null
    videoSizeTracker.reset()
    imageView.setVisibility(if (isImage) View.VISIBLE else View.GONE)
    textureView.setVisibility(if (!isImage) View.VISIBLE else View.GONE)
    if (verboseLogging) Log.d("RpPlayer", "System player loading ${loaded.id}")
    publishState()
    // publishState() runs the listener synchronously, and a listener that calls load or stop moves
    // generation on, so this load stops here.
    if (released || loadGeneration != generation) return
    if (isImage) { executor.execute(RenderTask(this, loaded, loadGeneration, 6)); return }
    try {
      val player = MediaPlayer()
      mediaPlayer = player
      player.apply {
        setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
        setSurface(surface)
        setVolume(effectiveVolume, effectiveVolume)
        setOnPreparedListener(PreparedListener(this@SystemPlayer))
        setOnCompletionListener(CompletionListener(this@SystemPlayer))
        setOnErrorListener(ErrorListener(this@SystemPlayer))
        setOnInfoListener(InfoListener(this@SystemPlayer))
        setOnBufferingUpdateListener(BufferingListener(this@SystemPlayer))
        setOnVideoSizeChangedListener(VideoSizeListener(this@SystemPlayer, loaded))
        setOnSeekCompleteListener(SeekCompleteListener(this@SystemPlayer))
        // Remote files and non-external HTTPS URLs reach MediaPlayer through the url of a
        // LocalMediaServer; everything else is passed as a Uri. prepareAsync() runs after either
        // branch.
        if (loaded.remoteFile != null || (!loaded.externalMedia && loaded.url.startsWith("https://"))) {
          dataSource = LocalMediaServer(loaded); setDataSource(dataSource!!.url)
        }
        else setDataSource(context, Uri.parse(loaded.url)); prepareAsync()
      }
    } catch (error: Exception) { handleError(error) }
  }

  /**
   * Opens image bytes like PlayerStreamOpener, with two differences. Any URL that is not http or
   * https goes to the content resolver, and a null stream there raises IOException. Any
   * non-external http or https URL uses UrlCache, and every connection is wrapped in
   * ConnectionClosingStream.
   */
  internal class ImageStreamOpener(
    private val player: SystemPlayer,
    private val item: Playable,
  ) : () -> Any {
    override fun invoke(): Any =
      item.remoteFile?.openStream(0L)
        ?: if (!item.url.startsWith("http://") && !item.url.startsWith("https://"))
          player.context.contentResolver.openInputStream(Uri.parse(item.url)) ?: throw IOException("Missing image")
        else {
          val connection = if (!item.externalMedia) UrlCache.openConnection(item)
            else (URL(item.url).openConnection() as HttpURLConnection)
              .apply { connectTimeout = 10_000; readTimeout = 15_000 }
          ConnectionClosingStream(connection, connection.inputStream)
        }
  }

  override fun play() {
    if (released) return
    val current = item ?: return
    // A stopped or failed player has already released its MediaPlayer, so play restarts with a
    // full load of the same item.
    if (state in setOf("stopped", "error")) return load(current)
    if (state == "ended") seekTo(0L)
    playRequested = true
    if (isImage) {
      // The image clock starts only while playWhenReady is true; otherwise play only records the
      // request and republishes.
      if (playWhenReady && state != "playing") {
        playStartTime = SystemClock.elapsedRealtime()
        state = "playing"
      }
      publishState()
      return
    }
    startPlayback()
  }

  override fun pause() {
    if (released || item == null || state in setOf("stopped", "error")) return
    playRequested = false
    pausedByUser = false
    if (isImage) {
      // Freezes the image clock at its current position, so the next play resumes counting from
      // here.
      basePositionMs = currentPosition
      if (playWhenReady) state = "paused"
    } else if (prepared) {
      try {
        mediaPlayer?.pause()
        state = "paused"
      } catch (error: Exception) { handleError(error); return }
    }
    publishState()
  }

  internal fun startPlayback() {
    if (!prepared) return
    // Focus is requested only for items that ask for it and only while it is not already held; a
    // refusal clears playRequested and leaves the item paused.
    if (item?.audioFocus == true && !hasAudioFocus) {
      val granted = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_GAIN
      hasAudioFocus = granted
      if (!granted) { playRequested = false; state = "paused"; publishState(); return }
    }
    // While loading is true the published state stays loading, even though start() has been
    // issued.
    try { mediaPlayer?.start(); state = if (loading) "loading" else "playing"; publishState() }
    catch (error: Exception) { handleError(error) }
  }

  override fun seekTo(position: Long) {
    if (released || item == null || state in setOf("error", "stopped")) return
    // Clamped to 0..durationMs when the duration is known, so 90000 on a 60000 ms item seeks to
    // 60000; with an unknown duration only negative values are raised to 0.
    val target = if (durationMs > 0L) position.coerceIn(0L, durationMs) else position.coerceAtLeast(0L)
    if (isImage) { basePositionMs = target; playStartTime = SystemClock.elapsedRealtime(); return }
    if (!prepared) { pendingSeekMs = target; return }
    // API 26 and later seek to the closest frame; older releases take an Int millisecond value
    // capped at Int.MAX_VALUE.
    try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mediaPlayer?.seekTo(target, MediaPlayer.SEEK_CLOSEST) else mediaPlayer?.seekTo(target.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) }
    catch (error: Exception) { handleError(error) }
  }

  override fun setVolume(value: Float) {
    if (released) return
    volume = value.coerceIn(0f, 1f)
    if (useSystemVolume) {
      val maximum = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
      // Maps 0..1 onto the stream's volume steps; for example, 0.5 with a maximum of 16 sets step
      // 8.
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, round(volume * maximum).toInt(), 0)
    }
    mediaPlayer?.setVolume(effectiveVolume, effectiveVolume)
    publishState()
  }

  override fun stop() {
    if (released) return
    // Unlike pause, stop drops the MediaPlayer and zeroes the position, so the next play goes
    // through load().
    resetPlayer(); playRequested = false; basePositionMs = 0L; state = "stopped"; publishState()
  }

  override fun release() {
    if (released) return
    // Set first, so publishState() and handleError() do nothing from here on.
    released = true
    resetPlayer()
    surface?.release(); surface = null
    textureView.surfaceTextureListener = null
    mainHandler.removeCallbacksAndMessages(null)
    executor.shutdownNow()
    item = null
    stateListener = {}
  }

  internal fun resetPlayer() {
    // Bumping generation first lets a load() still in progress see that it has been superseded.
    generation++; prepared = false; playWhenReady = false
    mediaPlayer?.release(); mediaPlayer = null
    dataSource?.close(); dataSource = null
    item?.remoteFile?.close()
    imageView.setImageDrawable(null)
    abandonAudioFocus()
  }

  internal fun abandonAudioFocus() {
    pausedByUser = false
    if (hasAudioFocus) { audioManager.abandonAudioFocus(audioFocusListener); hasAudioFocus = false }
  }

  @JvmName("handleError")
  internal fun handleError(error: Exception) {
    if (released) return
    Log.w("RpPlayer", "System player failed for ${item?.id}", error)
    // An error ends the item: the player is torn down, playRequested is cleared, and a later
    // play() reloads it.
    resetPlayer(); state = "error"; playRequested = false; publishState()
  }

  override fun getState(): PlaybackState {
    val playable = item
    // The position reads 0 once stopped. The volume is read back from the system stream and
    // divided by its maximum, with the maximum floored at 1. Buffered time is durationMs ×
    // bufferedPercent / 100, so 40% of 200000 gives 80000; for images it is the full duration.
    return PlaybackState(
      id = playable?.id.orEmpty(), state = state,
      positionMs = if (state == "stopped") 0L else currentPosition,
      durationMs = durationMs, volume = if (useSystemVolume) { val maximum = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1); audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maximum.toFloat() } else volume, bufferedMs = if (isImage) durationMs else durationMs * bufferedPercent / 100L, seekable = durationMs > 0L && (isImage || prepared && seekable),
    )
  }

  override fun getAudioTracks(): List<AudioTrackOption> {
    if (!prepared || released) return emptyList()
    return runCatching {
      buildList {
        // Ids are positions in the full track list, so selectTrack can use them directly, and the
        // fallback label numbers tracks the same way. A blank or und language gets the numbered
        // label.
        mediaPlayer!!.trackInfo.forEachIndexed { index, track ->
          if (track.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) add(
            AudioTrackOption(
              id = index.toString(),
              label = track.language?.takeIf { it.isNotBlank() && it != "und" }?.let { Locale.forLanguageTag(it).getDisplayLanguage(context.resources.configuration.locale) }
                ?: context.getString(R.string.audio_track_number, (index + 1).toString()),
          ))
        }
      }
    }.getOrDefault(emptyList())
  }

  override fun selectAudioTrack(id: String?): Boolean {
    if (!prepared || released) return false
    // A given id must match a listed audio track and is parsed back to its index; a null id uses
    // selectedTrackIndex instead. If either lookup finds nothing, the method returns false.
    val index = (if (id != null) audioTracks.firstOrNull { it.id == id }?.id?.toIntOrNull() else selectedTrackIndex) ?: return false
    return runCatching {
      mediaPlayer!!.selectTrack(index)
      selectedTrackId = id
      true
    }.getOrDefault(false)
  }

  private val audioTracks: List<AudioTrackOption>
    @JvmName("audioTrackList") get() = getAudioTracks()
  @get:JvmName("isImage")
  internal val isImage: Boolean get() = item?.mime?.startsWith("image/") == true
  internal val effectiveVolume: Float get() = if (useSystemVolume) 1f else volume
  /**
   * For images, the position is the base plus the time spent playing, capped at the duration: base
   * 2000 plus 3000 ms playing gives 5000, and with no duration the result is 0. For media, it is
   * the prepared player's position, with negative values and failures read as 0.
   */
  @get:JvmName("currentPosition")
  internal val currentPosition: Long get() = if (isImage) (basePositionMs + if (state == "playing") SystemClock.elapsedRealtime() - playStartTime else 0L).let { if (durationMs > 0L) it.coerceAtMost(durationMs) else 0L } else if (prepared) runCatching { mediaPlayer?.currentPosition?.toLong() ?: 0L }.getOrDefault(0L).coerceAtLeast(0L) else 0L
  internal var selectedTrackId: String? = null
  internal var selectedTrackIndex: Int? = null
  @JvmName("updateLayout")
  internal fun updateLayout() {
    if (container.width <= 0 || container.height <= 0) return
    // Fits the aspect ratio inside the container: a 1920×1200 container at 16:9 gives width
    // min(1920, 2133) = 1920 and height 1080.
    val width = minOf(container.width.toFloat(), container.height * aspectRatio).toInt()
    val height = (width / aspectRatio).toInt()
    val params = textureView.layoutParams
    if (params.width != width || params.height != height) {
      textureView.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
    }
  }
  @JvmName("publishState")
  internal fun publishState() { if (!released) stateListener(getState()) }
  /** PlaybackState with the parameter names this class passes. */
  private fun PlaybackState(id: String, state: String, positionMs: Long, durationMs: Long, volume: Float, bufferedMs: Long, seekable: Boolean) =
    app.player.PlaybackState(id, state, positionMs, durationMs, volume, bufferedMs, seekable)
  private companion object { const val MATCH_PARENT = FrameLayout.LayoutParams.MATCH_PARENT }
}
