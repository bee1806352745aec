/*
 * Plays one Playable at a time: media goes through an ExoPlayer that renders into a TextureView,
 * and image MIME types show as a still in an ImageView, timed by the wall clock. load() resets all
 * per-item state and bumps loadGeneration. It then either prefetches the image on the
 * single-thread executor or picks a data source factory and hands off to prepareSource, directly
 * or through SourceLoadTask. Background results are posted to mainHandler and dropped once the
 * generation has moved on. The string field state gates play, track selection and frame stats, and
 * changes are pushed to stateListener as getState() snapshots; release() must come last.
 */
package app.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.AudioTrack
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.SparseBooleanArray
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.selvivia.dst.R
import compat.ImageLoaders
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern
import kotlin.math.round
import mirror.decode.FpsCounter
import mirror.decode.LoadEventListener
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.util.Util
import storage.RemoteFile

class ExoMediaPlayer(val context: Context) : PlayerBackend {
  /**
   * While true, setVolume writes the music stream level and leaves the player at full gain, and
   * getState reads the level back from the stream.
   */
  val usesSystemVolume: Boolean = true
  /**
   * When true, prepareSource attaches a LoadEventListener tagged "itemId:generation" to each
   * source.
   */
  val reportsLoadId: Boolean = true
  /**
   * Holds the texture view and the image view stacked at full size; the black background shows
   * around the letterboxed video.
   */
  val container = FrameLayout(context).apply { setBackgroundColor(ContextCompat.getColor(context, R.color.selvivia_black)) }
  val textureView = TextureView(context)
  @JvmField
  val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
  val trackSelector: DefaultTrackSelector = DefaultTrackSelector(context)
  val bandwidthMeter: TrackSelectorBase = TrackSelectorBase(context)
  val exoPlayer: ExoPlayer = ExoPlayer.Builder(context, bandwidthMeter).setTrackSelector(trackSelector).build()
  @JvmField
  val mainHandler = Handler(Looper.getMainLooper())
  /**
   * One thread, so image prefetches and SourceLoadTask runs execute one after another off the main
   * thread; release() shuts it down.
   */
  val executor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Maps "groupIndex:trackIndex" ids to the group and track index; getAudioTracks() clears and
   * refills it, and selectAudioTrack resolves ids only through it.
   */
  val trackOptions: LinkedHashMap<String, Pair<TrackGroup, Int>> = LinkedHashMap()
  @JvmField
  var state: String = "idle"
  /**
   * The requested play/pause intent, kept across loading; prepareSource copies it to the player,
   * and the image branch reads it when the prefetch lands.
   */
  var playWhenReady: Boolean = true
  val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  @JvmField
  var volume: Float = 1f
  val frameStatsCounter = FpsCounter(0)
  var aspectRatio: Float = 16f / 9f
  @JvmField
  var stateListener: (PlaybackState) -> Unit = {}
  /**
   * Incremented by load, stop and release; async work captures the value and is discarded when it
   * no longer matches.
   */
  var loadGeneration: Int = 0
  var started: Boolean = false
  var prepared: Boolean = false
  /**
   * A seek requested before the source is prepared; prepareSource applies it and clears it.
   */
  var pendingSeekMs: Long? = null
  var currentItem: Playable? = null
  @JvmField
  var positionOffsetMs: Long = 0L
  /**
   * elapsedRealtime at which the current image playing run began; position() adds the time since
   * then.
   */
  var playStartTime: Long = 0L
  @JvmField
  var released: Boolean = false
  var selectedTrackId: String? = null
  /**
   * A track id asked for while loading, before any track groups exist; load, stop and a successful
   * selection clear it.
   */
  var pendingTrackId: String? = null
  var frameStats: DecoderCounters? = null
  /**
   * Holds the rendered output buffer count seen at the previous getRenderer() call, not a time.
   */
  var lastFrameTime: Long = 0L
  /**
   * While true, track listing and selection are refused; load() resets it to false.
   */
  var tracksPending: Boolean = false
  var hasTracks: Boolean = false
  var firstFrameRendered: Boolean = false

  init {
    // The updater is posted once here; release() removes it along with every other queued
    // callback.
    val progressUpdater = ProgressUpdater(this)
    container.addView(textureView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    // Added after the texture view, so the image draws on top of it.
    container.addView(imageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    // Attach the texture view as the player's video output
    exoPlayer.setVideoTextureView(textureView)
    // Re-fits the video whenever the container is laid out again.
    container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> adjustAspectRatio() }
    exoPlayer.addListener(TrackListener(this))
    mainHandler.post(progressUpdater)
  }

  override fun getView(): View = container

  override fun addStateListener(listener: (PlaybackState) -> Unit) { stateListener = listener }

  override fun getAudioTrackId(): String? = selectedTrackId

  fun adjustAspectRatio() {
    // Nothing can be fitted until the container has a size and the ratio is positive.
    if (container.width <= 0 || container.height <= 0 || aspectRatio <= 0f) return
    // Fits the widest box of the ratio inside the container: 1920x1200 at 16:9 gives min(1920,
    // 2133.3) = 1920 wide and 1080 high; 1000x500 gives min(1000, 888.9) = 888 wide and 499 high.
    val targetWidth = minOf(container.width.toFloat(), container.height * aspectRatio).toInt()
    val targetHeight = (targetWidth / aspectRatio).toInt()
    val lp: ViewGroup.LayoutParams = textureView.layoutParams
    // Setting layout params requests a new layout, which fires the listener again, so params are
    // replaced only when the size really changes.
    if (lp.width != targetWidth || lp.height != targetHeight) {
      textureView.layoutParams = FrameLayout.LayoutParams(targetWidth, targetHeight, Gravity.CENTER)
    }
  }

  override fun load(item: Playable) {
    val remote = item.remoteFile
    // A remote item gets a new RemoteFile built from the same config, path and size, so its file
    // is separate from the one closed below.
    val target = if (remote != null) item.withRemoteFile(RemoteFile(remote.config, remote.path, remote.size)) else item
    frameStatsCounter.reset()
    lastFrameTime = 0
    frameStats = null
    // The new generation is taken before anything else, so callbacks from the previous load
    // already see themselves as stale.
    val generation = loadGeneration + 1; loadGeneration = generation
    currentItem?.remoteFile?.close(); currentItem = null
    // The old source is stopped and removed before the new one is set.
    pendingTrackId = null; exoPlayer.stop(); exoPlayer.clearMediaItems()
    selectedTrackId = null; tracksPending = false; firstFrameRendered = false
    bandwidthMeter.parametersEnabled = false
    run {
      val current = trackSelector.parameters
      val bld = current.buildUpon()
      // Renderers whose indexes are in pendingKeys and are currently disabled are enabled again
      // for the new item.
      for (i in bandwidthMeter.pendingKeys) {
        if (!current.getRendererDisabled(i)) continue
        bld.setRendererDisabled(i, false)
      }
      trackSelector.setParameters(bld)
    }
    hasTracks = false; trackOptions.clear()
    // Drops any audio override from an earlier selectAudioTrack and enables audio again, so a
    // previous choice does not carry over.
    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_AUDIO).setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false).build()
    currentItem = target
    // Apply audio attributes; audio focus is only handled when the item asks for it
    exoPlayer.setAudioAttributes(AudioAttributes.DEFAULT, target.audioFocus)
    state = "loading"; playWhenReady = true; prepared = false; pendingSeekMs = null; positionOffsetMs = 0; started = false
    // The views are switched before the listener hears "loading", so an image item never shows the
    // last video frame.
    imageView.setImageDrawable(null); imageView.visibility = if (isImage()) android.view.View.VISIBLE else android.view.View.GONE
    textureView.visibility = if (isImage()) android.view.View.GONE else android.view.View.VISIBLE
    stateListener(currentState())
    if (isImage()) {
      // Images: prefetch on background thread, then set drawable + start timer
      executor.execute {
        // A failed prefetch ends in "error" instead of leaving the item loading.
        val drawable = try { ImageLoaders.prefetchImage(context, target) } catch (error: Exception) { mainHandler.post(FallbackTask(generation, 1, this)); return@execute }
        mainHandler.post {
          // A result that arrives after release, stop or a newer load is thrown away.
          if (released || generation != loadGeneration) return@post
          // A pause while loading holds: the image shows paused at 0.
          currentItem = target; state = if (playWhenReady) "playing" else "paused"; started = true; positionOffsetMs = 0; playStartTime = SystemClock.elapsedRealtime()
          imageView.setImageDrawable(drawable); imageView.visibility = View.VISIBLE
          textureView.visibility = View.GONE
          stateListener(currentState())
        }
      }
    } else {
      // A remote file uses ExoDataFactory mode 0, a non-external https URL uses mode 1, and
      // anything else uses the default data source.
      val remoteFile = target.remoteFile; val url = target.url
      val external = target.externalMedia
      val factory: DataSource.Factory = when {
        remoteFile != null -> ExoDataFactory(target, 0)
        !external && url.startsWith("https://") -> ExoDataFactory(target, 1)
        else -> DefaultDataSource.Factory(context)
      }
      val hlsMime = "application/vnd.apple.mpegurl"
      val mime = target.mime
      // HLS is chosen only for external items whose URL path ends in ".m3u8" (any case; the query
      // is not part of the path) or whose MIME is one of the two HLS types.
      var isHls = true
      if (external) {
        val path = Uri.parse(url).path
        if (!(path ?: "").endsWith(".m3u8", ignoreCase = true) &&
          !mime.equals("application/vnd.apple.mpegurl", ignoreCase = true) &&
          !mime.equals("application/x-mpegurl", ignoreCase = true)) {
          isHls = false
        }
      } else {
        isHls = false
      }
      // External non-HLS items that ask for type detection are prepared later by SourceLoadTask on
      // the executor, with the current generation; all others are prepared now.
      if (target.detectHttpType && external && !isHls) {
        executor.execute(SourceLoadTask(target, this, loadGeneration, factory))
      } else {
        // For HLS the canonical HLS type is passed even when the item said
        // "application/x-mpegurl", so prepareSource's exact comparison matches.
        prepareSource(target, factory, this, if (!isHls) mime else hlsMime)
      }
    }
  }

  /**
   * For images the running position is frozen into the offset; state only changes if the image has
   * started, so a pause during loading leaves "loading" with playWhenReady false.
   */
  override fun pause() { playWhenReady = false; if (isImage()) { positionOffsetMs = position(); if (started) state = "paused" } else exoPlayer.playWhenReady = false; stateListener(currentState()) }

  override fun play() {
    val item = currentItem ?: return
    // A stopped or failed item is reloaded from scratch rather than resumed.
    if (state == "stopped" || state == "error") { load(item); return }
    if (state == "ended") seekTo(0L)
    playWhenReady = true
    // A started image resumes by restarting the timer from now; the offset keeps the earlier
    // progress.
    if (isImage()) { if (started && state != "playing") { playStartTime = SystemClock.elapsedRealtime(); state = "playing" } }
    else exoPlayer.playWhenReady = true
    stateListener(currentState())
  }

  override fun stop() {
    // Bumping the generation makes any pending image prefetch or source task discard its result.
    currentItem?.remoteFile?.close(); pendingTrackId = null
    loadGeneration += 1; state = "stopped"; playWhenReady = false; positionOffsetMs = 0
    exoPlayer.stop()
    // The item keeps the closed file: a later play() reload reads from a new one built from it.
    if (currentItem?.remoteFile != null) exoPlayer.clearMediaItems()
    imageView.setImageDrawable(null); stateListener(currentState())
  }

  override fun seekTo(positionMs: Long) {
    // Image seeks are clamped to 0..duration and restart the timer; before prepare, media seeks
    // are held in pendingSeekMs.
    if (isImage()) { positionOffsetMs = positionMs.coerceIn(0L, duration()); playStartTime = SystemClock.elapsedRealtime() }
    else if (!prepared) pendingSeekMs = positionMs.coerceAtLeast(0L)
    else exoPlayer.seekTo(positionMs.coerceAtLeast(0L))
  }

  override fun setVolume(value: Float) {
    volume = value.coerceIn(0f, 1f)
    val vol = if (usesSystemVolume) {
      // With a maximum of 15 and volume 0.5, round(7.5) gives 8, since kotlin round sends ties to
      // the even integer; flags 0 shows no system volume UI.
      val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, round(volume * max).toInt(), 0); 1f
    } else volume
    exoPlayer.volume = vol
    stateListener(currentState())
  }

  override fun selectAudioTrack(id: String?): Boolean {
    // Track selection is refused for images, while tracks are pending, and in the idle, stopped
    // and error states.
    if (released || isImage() || tracksPending || listOf("idle", "stopped", "error").contains(state)) return false
    // A non-null id must look like "digits:digits"; null clears the audio override and leaves the
    // choice to the track selector.
    if (id != null && !Pattern.compile("[0-9]+:[0-9]+").matcher(id).matches()) return false
    val player = exoPlayer
    if (id != null && player.currentTracks.groups.isEmpty()) {
      // With no groups yet during loading, the id is parked in pendingTrackId and the call reports
      // success.
      if (state == "loading") { pendingTrackId = id; return true }
      return false
    }
    // Rebuilds trackOptions so the id is resolved against the current tracks.
    getAudioTracks()
    val nativeParams = player.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_AUDIO)
    if (id != null) {
      val (mediaTrackGroup, idx) = trackOptions[id] ?: return false
      // The track must still be present and handled by a decoder in the current tracks.
      if (player.currentTracks.groups.none { it.mediaTrackGroup == mediaTrackGroup && it.getTrackSupport(idx) == C.FORMAT_HANDLED }) return false
      nativeParams.setOverrideForType(TrackSelectionOverride(mediaTrackGroup, idx))
    }
    pendingTrackId = null; player.trackSelectionParameters = nativeParams.build()
    selectedTrackId = id
    return true
  }


  override fun getAudioTracks(): List<AudioTrackOption> {
    // Cleared first, so an early return also leaves no ids for selectAudioTrack to resolve.
    trackOptions.clear()
    if (released || isImage() || tracksPending || listOf("idle", "stopped", "error").contains(state)) return emptyList()
    val list = ArrayList<AudioTrackOption>()
    // Groups are sorted by TrackGroup id so ids stay stable across calls; groupIndex counts every
    // group, so with sorted groups video, audio, audio the audio ids are "1:0" and "2:0".
    exoPlayer.currentTracks.groups.sortedWith(TrackGroupIdComparator()).forEachIndexed { groupIndex, trackGroupInfo ->
      if (trackGroupInfo.type == C.TRACK_TYPE_AUDIO) {
        for (trackIndex in 0 until trackGroupInfo.length) {
          if (trackGroupInfo.getTrackSupport(trackIndex) == C.FORMAT_HANDLED) {
            val mediaTrackGroup = trackGroupInfo.mediaTrackGroup; val format = mediaTrackGroup.getFormat(trackIndex)
            // position counts only listed tracks and numbers unnamed ones from 1.
            val id = "$groupIndex:$trackIndex"; val position = list.size + 1
            val metadataBuilder = MediaMetadata.Builder()
            val metadata = format.metadata
            if (metadata != null) {
              for (i in 0 until metadata.length()) {
                metadata.get(i).populateMediaMetadata(metadataBuilder)
              }
            }
            // Prefer the format label, then the title from the track's metadata
            val title = format.label?.trim()?.takeIf { it.isNotEmpty() }
              ?: metadataBuilder.build().title?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            // The code is normalized (for example "eng" becomes "en"), "und" is skipped, and the
            // name is shown in the device locale, such as "English".
            val language = format.language?.let { Util.normalizeLanguageCode(it) }
              ?.takeIf { !it.isBlank() && it != "und" }
              ?.let { code ->
                Locale.forLanguageTag(code).getDisplayLanguage(context.resources.configuration.locale)
                  .takeIf { !it.isBlank() }
              }
            val sampleMime = format.sampleMimeType
            // Known sample MIME types map to short names; any other falls back to the codecs
            // string, then the MIME subtype, so "audio/x-foo" with no codecs gives "x-foo".
            val codec = when (sampleMime) {
              "audio/eac3-joc" -> "E-AC-3 JOC"
              "audio/vnd.dts" -> "DTS"
              "audio/vorbis" -> "Vorbis"
              "audio/mpeg-L1" -> "MP1"
              "audio/mpeg-L2" -> "MP2"
              "audio/mp4a-latm" -> "AAC"
              "audio/ac3" -> "AC-3"
              "audio/raw" -> "PCM"
              "audio/alac" -> "ALAC"
              "audio/eac3" -> "E-AC-3"
              "audio/flac" -> "FLAC"
              "audio/mpeg" -> "MP3"
              "audio/opus" -> "Opus"
              "audio/vnd.dts.hd" -> "DTS-HD"
              "audio/true-hd" -> "TrueHD"
              else -> format.codecs?.takeIf { !it.isBlank() }
                ?: sampleMime?.substringAfter('/')?.takeIf { !it.isBlank() }
            }
            val channelCount = format.channelCount
            val channels = if (channelCount > 0) context.getString(R.string.audio_track_channels, channelCount.toString()) else null
            // With no title or language, the track gets a numbered name from resources.
            val name = title ?: language ?: context.getString(R.string.audio_track_number, position.toString())
            // distinct() drops the repeated language when it is also the name, so an untitled
            // English AAC track reads "English · AAC · <channels text>".
            val label = listOfNotNull(name, language, codec, channels).distinct().joinToString(" \u00b7 ")
            list.add(AudioTrackOption(id, label))
            trackOptions[id] = Pair(mediaTrackGroup, trackIndex)
          }
        }
      }
    }
    return list
  }

  override fun getRenderer(): FpsCounter.Snapshot? {
    // Frame stats are reported only while a video format and decoder counters exist.
    if (released || isImage() || state == "stopped" || state == "idle") return null
    val player = exoPlayer
    val format = player.videoFormat ?: return null
    val counters = player.videoDecoderCounters ?: return null

    // Brings the counters up to date before they are read.
    counters.ensureUpdated()
    // A different counters object means a new decoder, so the frame baseline restarts at zero.
    if (frameStats != counters) {
      frameStatsCounter.reset()
      lastFrameTime = 0L
      frameStats = counters
    }
    val renderedCount = counters.renderedOutputBufferCount.toLong()
    // Only frames rendered since the last call are added: a count of 300 followed by 360 adds 60.
    val delta = renderedCount - lastFrameTime
    frameStatsCounter.addFrames(delta)
    lastFrameTime = renderedCount

    val resolution = player.videoSize
    // Arguments go width, MIME, height, in that order.
    frameStatsCounter.setFormat(resolution.width, format.sampleMimeType ?: "", resolution.height)

    return frameStatsCounter.snapshot()
  }

  override fun isReady(): Boolean {
    // True only for audio-only media; images and empty players are never ready.
    if (released || currentItem == null || isImage()) return false
    val detectedGroups = exoPlayer.currentTracks.groups
    if (detectedGroups.isEmpty()) {
      // Before any tracks are known, the item's MIME decides.
      return currentItem?.mime?.startsWith("audio/") == true
    }
    return detectedGroups.any { group -> group.type == C.TRACK_TYPE_AUDIO } &&
      !detectedGroups.any { group -> group.type == C.TRACK_TYPE_VIDEO }
  }

  fun currentState(): PlaybackState = getState()

  override fun getState(): PlaybackState {
    val duration = duration()
    // A stopped item reports position 0; any other position is capped at a known duration.
    var position = if (state == "stopped") 0L else position()
    val item = currentItem
    val id = item?.id ?: ""
    val stateValue = state
    if (duration > 0 && position > duration) position = duration
    val actualVolume = if (usesSystemVolume) {
      val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
      // The stream level as a fraction, with the maximum held at 1 or more so it never divides by
      // zero; 8 of 15 gives about 0.53.
      current / (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1))
    } else volume
    val bufferMs: Long
    if (isImage()) {
      // An image counts as fully buffered.
      bufferMs = duration
    } else {
      // Buffered position of the player
      val buffered: Long = exoPlayer.bufferedPosition
      bufferMs = if (buffered < 0L) 0L else buffered
    }
    // Images are always reported as seekable.
    return PlaybackState(id, stateValue, position, duration, actualVolume, bufferMs, isImage() || exoPlayer.isCurrentMediaItemSeekable)
  }

  override fun release() {
    // The flag goes first so callbacks already queued return early.
    released = true
    currentItem?.remoteFile?.close()
    loadGeneration += 1
    // Removes the progress updater and any posted image or fallback tasks.
    mainHandler.removeCallbacksAndMessages(null)
    executor.shutdownNow()
    exoPlayer.release()
    currentItem = null
    imageView.setImageDrawable(null)
  }

  @JvmName("getPosition")
  fun position(): Long = if (isImage()) (positionOffsetMs + if (state == "playing") (SystemClock.elapsedRealtime() - playStartTime) else 0L).coerceAtMost(duration())
    else exoPlayer.currentPosition.let { if (it < 0) 0L else it }

  @JvmName("getDuration")
  fun duration(): Long = if (isImage()) currentItem!!.imageDurationMs else exoPlayer.duration.let { if (it < 0) 0L else it }

  fun isImage(): Boolean = currentItem?.mime?.startsWith("image/") == true

  /**
   * Orders groups by their TrackGroup id string, which gives track ids their group index.
   */
  class TrackGroupIdComparator : Comparator<Tracks.Group> {
    override fun compare(left: Tracks.Group, right: Tracks.Group): Int =
      compareValues(left.mediaTrackGroup.id, right.mediaTrackGroup.id)
  }

  companion object {
    // Builds the media source for the item and makes it the player's only playlist entry
    @JvmStatic
    fun prepareSource(item: Playable, dataSourceFactory: DataSource.Factory, player: ExoMediaPlayer, mimeType: String?) {
      // A null URL leaves the URI unset.
      val mediaBuilder = MediaItem.Builder()
      val url: String? = item.url
      mediaBuilder.setUri(if (url == null) null else Uri.parse(url))
      // The HLS type is mapped to ExoPlayer's "application/x-mpegURL" so the default factory picks
      // its HLS source; DASH is passed through.
      if (mimeType == "application/vnd.apple.mpegurl") {
        mediaBuilder.setMimeType("application/x-mpegURL")
      } else if (mimeType == "application/dash+xml") {
        mediaBuilder.setMimeType("application/dash+xml")
      }
      val media = mediaBuilder.build()
      val source: MediaSource
      // External items go through DefaultMediaSourceFactory, which chooses the source type from
      // MIME and URI; all other items are always read progressively.
      if (item.externalMedia) {
        val extractorsFactory = DefaultExtractorsFactory()
        source = DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory).createMediaSource(media)
      } else {
        val extractorsFactory = DefaultExtractorsFactory()
        source = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(media)
      }
      if (player.reportsLoadId) {
        val handler = player.mainHandler
        // The tag carries the generation, so load events can be matched to the load that made
        // them.
        val tag = item.id + ":" + player.loadGeneration
        source.addEventListener(handler, LoadEventListener(tag))
      }
      val exo = player.exoPlayer
      exo.setMediaSource(source)
      // A seek asked for before preparation is applied to the new source, then cleared.
      val seekPosition = player.pendingSeekMs
      if (seekPosition != null) {
        exo.seekTo(seekPosition)
      }
      player.pendingSeekMs = null
      // From here on, seekTo goes straight to the player.
      player.prepared = true
      exo.prepare()
      // The player starts only if play was still wanted when preparation began.
      exo.playWhenReady = player.playWhenReady
    }
  }
}
