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
import app.dispatch.b1_2
import app.dispatch.f1_2
import app.dispatch.j1_2
import app.dispatch.r1_2
import app.dispatch.t1_2
import app.dispatch.u1_2
import storage.RemoteFile
import util.AppUtils

class ExoMediaPlayer(val context: Context) : PlayerBackend {
  val usesSystemVolume: Boolean = true
  val reportsLoadId: Boolean = true
  val container = FrameLayout(context).apply { setBackgroundColor(ImageLoaders.resolveColor(context, R.color.selvivia_black)) }
  val textureView = TextureView(context)
  val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
  val trackSelector: o1.e_2 = o1.e_2(context)
  val bandwidthMeter: TrackSelectorBase = TrackSelectorBase(context)
  val exoPlayer: r.b0_2 = run {
    val builder = r.t_2(context, bandwidthMeter)
    AppUtils.checkState(!builder.r_3)
    builder.e = r.q_2(0, trackSelector)
    AppUtils.checkState(!builder.r_3)
    builder.r_3 = true
    r.b0_2(builder)
  }
  val mainHandler = Handler(Looper.getMainLooper())
  /**
   * A single thread runs image prefetches and source tasks one at a time, in submission order.
   */
  val executor: ExecutorService = Executors.newSingleThreadExecutor()
  val trackOptions: LinkedHashMap<String, Pair<v0.l0_2, Int>> = LinkedHashMap()
  var state: String = "idle"
  var playWhenReady: Boolean = true
  val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  var volume: Float = 1f
  val frameStatsCounter = FpsCounter(0)
  var aspectRatio: Float = 16f / 9f
  var stateListener: (PlaybackState) -> Unit = {}
  var loadGeneration: Int = 0
  var started: Boolean = false
  var prepared: Boolean = false
  var pendingSeekMs: Long? = null
  var currentItem: Playable? = null
  var positionOffsetMs: Long = 0L
  var playStartTime: Long = 0L
  var released: Boolean = false
  var selectedTrackId: String? = null
  var pendingTrackId: String? = null
  var frameStats: u.e_2? = null
  var lastFrameTime: Long = 0L
  var tracksPending: Boolean = false
  var hasTracks: Boolean = false
  var firstFrameRendered: Boolean = false

  init {
    val progressUpdater = ProgressUpdater(this)
    container.addView(textureView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    container.addView(imageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    // Attach the texture view as the player's video output
    exoPlayer.T()
    exoPlayer.I()
    exoPlayer.P = textureView
    if (textureView.surfaceTextureListener != null) {
      q1.m_2.g("ExoPlayerImpl", "Replacing existing SurfaceTextureListener.")
    }
    textureView.surfaceTextureListener = exoPlayer.v
    val st: SurfaceTexture? = if (textureView.isAvailable) textureView.surfaceTexture else null
    if (st == null) {
      exoPlayer.M(null); exoPlayer.F(0, 0)
    } else {
      val surface = Surface(st)
      exoPlayer.M(surface); exoPlayer.O = surface
      exoPlayer.F(textureView.width, textureView.height)
    }
    container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> adjustAspectRatio() }
    exoPlayer.l.a(TrackListener(this))
    mainHandler.post(progressUpdater)
  }

  override fun view(): View = container

  override fun setStateListener(listener: (PlaybackState) -> Unit) { stateListener = listener }

  override fun selectedAudioTrack(): String? = selectedTrackId

  fun adjustAspectRatio() {
    // Before the first layout the container is 0x0, and a zero or negative ratio would give
    // nonsense sizes.
    if (container.width <= 0 || container.height <= 0 || aspectRatio <= 0f) return
    // Letterboxes inside the container. A 1920x1200 container at 16/9 gives min(1920, 2133) = 1920
    // wide and 1920 / 1.78 = 1080 high. A 1000x500 container gives 888 wide and 499 high.
    val targetWidth = minOf(container.width.toFloat(), container.height * aspectRatio).toInt()
    val targetHeight = (targetWidth / aspectRatio).toInt()
    val lp: ViewGroup.LayoutParams = textureView.layoutParams
    // New params are set only when the size changes, so an unchanged layout does not request
    // another layout pass.
    if (lp.width != targetWidth || lp.height != targetHeight) {
      textureView.layoutParams = FrameLayout.LayoutParams(targetWidth, targetHeight, Gravity.CENTER)
    }
  }

  override fun load(item: Playable) {
    val remote = item.remoteFile
    // A new RemoteFile is built from the same source, path and length. Closing the previous item's
    // file below then never closes the instance the new item reads, even when play() reloads the
    // same item.
    val target = if (remote != null) item.withRemoteFile(RemoteFile(remote.source, remote.path, remote.length)) else item
    frameStatsCounter.reset()
    lastFrameTime = 0
    frameStats = null
    // Async work compares its captured generation against this counter and drops its result if
    // they differ. stop() and release() also bump it, so late results from a replaced or stopped
    // item are ignored.
    val generation = loadGeneration + 1; loadGeneration = generation
    currentItem?.remoteFile?.close(); currentItem = null
    pendingTrackId = null; exoPlayer.O(); exoPlayer.t()
    selectedTrackId = null; tracksPending = false; firstFrameRendered = false
    bandwidthMeter.parametersEnabled = false
    run {
      val current = synchronized(trackSelector.c) { trackSelector.g }
      val bld = o1.e_2.c_2.a_2(current)
      // Re-enables each index in pendingKeys that the current parameters mark as disabled, so a
      // disable from the previous item does not carry over.
      for (i in bandwidthMeter.pendingKeys) {
        val disabled: SparseBooleanArray = bld.O
        if (!disabled.get(i)) continue
        disabled.delete(i)
      }
      trackSelector.f(o1.e_2.c_2(bld))
    }
    hasTracks = false; trackOptions.clear()
    exoPlayer.T()
    // Same builder chain as selectAudioTrack but without an override, so the previous item's audio
    // track choice is dropped.
    exoPlayer.L(exoPlayer.h.a().b().b(1).e(false).a())
    currentItem = target
    // Apply audio attributes; audio focus is only handled when the item asks for it
    val audioAttributes = t.d_2.h
    exoPlayer.T()
    if (!exoPlayer.Y) {
      val sameAttributes = q1.c0_2.a(exoPlayer.T, audioAttributes)
      val listeners = exoPlayer.l
      if (!sameAttributes) {
        exoPlayer.T = audioAttributes
        exoPlayer.J(1, 3, audioAttributes)
        val streamType = q1.c0_2.A(1)
        exoPlayer.z.b(streamType)
        listeners.c(20, r.w_2(0, audioAttributes))
      }
      val focusAttributes = if (target.audioFocus) audioAttributes else null
      val focusManager = exoPlayer.y
      focusManager.c(focusAttributes)
      exoPlayer.h.e(audioAttributes)
      val wantsPlay = exoPlayer.d()
      val focusState = focusManager.e(exoPlayer.f(), wantsPlay)
      exoPlayer.Q(focusState, if (wantsPlay && focusState != 1) 2 else 1, wantsPlay)
      listeners.b()
    }
    // Resets all per-item flags before the first listener call, so listeners never see the
    // previous item's position or pause state.
    state = "loading"; playWhenReady = true; prepared = false; pendingSeekMs = null; positionOffsetMs = 0; started = false
    imageView.setImageDrawable(null); imageView.visibility = if (isImage()) android.view.View.VISIBLE else android.view.View.GONE
    textureView.visibility = if (isImage()) android.view.View.GONE else android.view.View.VISIBLE
    stateListener(currentState())
    if (isImage()) {
      // Images: prefetch on background thread, then set drawable + start timer
      executor.execute {
        val drawable = ImageLoaders.prefetchImage(context, target)
        mainHandler.post {
          // Without this check, a slow prefetch for an earlier item would overwrite the item
          // loaded after it, or touch views after release().
          if (released || generation != loadGeneration) return@post
          currentItem = target; state = "playing"; playWhenReady = true; started = true; positionOffsetMs = 0; playStartTime = SystemClock.elapsedRealtime()
          imageView.setImageDrawable(drawable); imageView.visibility = View.VISIBLE
          textureView.visibility = View.GONE
          stateListener(currentState())
        }
      }
    } else {
      val remoteFile = target.remoteFile; val url = target.url
      val external = target.externalMedia
      // A remote file takes precedence over the URL. Only non-external https URLs use mode 1;
      // everything else uses the default factory.
      val factory: p1.i_2.a_2 = when {
        remoteFile != null -> ExoDataFactory(target, 0)
        !external && url.startsWith("https://") -> ExoDataFactory(target, 1)
        else -> p1.p_2.a_2(context)
      }
      val hlsMime = "application/vnd.apple.mpegurl"
      val mime = target.mime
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
      // The current loadGeneration is passed so the task can detect that a newer load or stop()
      // superseded it.
      if (target.resolveInBackground && external && !isHls) {
        executor.execute(SourceLoadTask(target, this, loadGeneration, factory))
      } else {
        // HLS always passes the single HLS MIME string, whatever form the item used, because
        // prepareSource matches only that exact string.
        prepareSource(target, factory, this, if (!isHls) mime else hlsMime)
      }
    }
  }

  /**
   * For images the elapsed time is folded into positionOffsetMs so the clock stops. State becomes
   * "paused" only after the prefetch has started playback, so pausing while loading keeps
   * "loading".
   */
  override fun pause() { playWhenReady = false; if (isImage()) { positionOffsetMs = position(); if (started) state = "paused" } else exoPlayer.K(false); stateListener(currentState()) }

  override fun play() {
    val item = currentItem ?: return
    // stop() closed the remote file and the error state has no usable source, so a full reload is
    // needed rather than resuming.
    if (state == "stopped" || state == "error") { load(item); return }
    if (state == "ended") seekTo(0L)
    playWhenReady = true
    // The clock restarts from now; earlier progress is already in positionOffsetMs.
    if (isImage()) { if (started && state != "playing") { playStartTime = SystemClock.elapsedRealtime(); state = "playing" } }
    else exoPlayer.K(true)
    stateListener(currentState())
  }

  override fun stop() {
    currentItem?.remoteFile?.close(); pendingTrackId = null
    loadGeneration += 1; state = "stopped"; playWhenReady = false; positionOffsetMs = 0
    exoPlayer.O()
    // The item keeps no reference to the closed file, so a later play() reload does not read from
    // it.
    if (currentItem?.remoteFile != null) { exoPlayer.t(); currentItem = currentItem?.withRemoteFile(null) }
    imageView.setImageDrawable(null); stateListener(currentState())
  }

  override fun seekTo(positionMs: Long) {
    // Clamped to 0..duration, and the clock restarts so position() counts from the new offset.
    if (isImage()) { positionOffsetMs = AppUtils.clampPosition(positionMs, 0L, duration()); playStartTime = SystemClock.elapsedRealtime() }
    else if (!prepared) pendingSeekMs = positionMs.coerceAtLeast(0L)
    else exoPlayer.u(positionMs.coerceAtLeast(0L))
  }

  override fun setVolume(value: Float) {
    volume = AppUtils.clampVolume(value)
    val vol = if (usesSystemVolume) {
      // Maps 0..1 onto the music stream index. For example, 0.5 with max 15 gives round(7.5) = 8.
      // The player's own gain stays at 1 so volume is not applied twice.
      val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, round(volume * max).toInt(), 0); 1f
    } else volume
    exoPlayer.N(vol)
    stateListener(currentState())
  }

  override fun selectAudioTrack(id: String?): Boolean {
    // No track list exists in these states, so selection is refused.
    if (released || isImage() || tracksPending || AppUtils.listOf("idle", "stopped", "error").contains(state)) return false
    // Ids must have the "group:track" form built by audioTracks().
    if (id != null && !Pattern.compile("[0-9]+:[0-9]+").matcher(id).matches()) return false
    val player = exoPlayer
    // While loading with no groups yet, the id is remembered as pendingTrackId and reported as
    // accepted. In other states it is rejected.
    if (id != null && player.g().b.isEmpty()) {
      if (state == "loading") { pendingTrackId = id; return true }
      return false
    }
    // Rebuilds trackOptions so the id resolves against the current groups, not a stale list.
    audioTracks(); player.T()
    val nativeParams = player.h.a().b().b(1)
    if (id != null) {
      val (mediaTrackGroup, idx) = trackOptions[id] ?: return false
      // The track must still be listed with the same support value that audioTracks() requires.
      if (player.g().b.none { it.c == mediaTrackGroup && it.e[idx] == 4 }) return false
      nativeParams.d(o1.j_2(mediaTrackGroup, u1.t_2.n(idx)))
    }
    // A null id applies the parameters without an override, returning to default selection.
    pendingTrackId = null; player.L(nativeParams.a())
    selectedTrackId = id
    return true
  }


  override fun audioTracks(): List<AudioTrackOption> {
    // Cleared even on early return, so ids from an earlier list cannot be resolved later.
    trackOptions.clear()
    if (released || isImage() || tracksPending || AppUtils.listOf("idle", "stopped", "error").contains(state)) return emptyList()
    val list = ArrayList<AudioTrackOption>()
    // Groups are sorted before indexing, so the group part of an id is the position in sorted
    // order, not the player's order.
    exoPlayer.g().b.sortedWith(TrackMimeComparator()).forEachIndexed { groupIndex, trackGroupInfo ->
      if (trackGroupInfo.c.d == 1) {
        for (trackIndex in 0 until trackGroupInfo.b) {
          if (trackGroupInfo.e[trackIndex] == 4) {
            val mediaTrackGroup = trackGroupInfo.c; val format = mediaTrackGroup.e[trackIndex]
            // position is 1-based among listed tracks only and feeds the numbered fallback name.
            val id = "$groupIndex:$trackIndex"; val position = list.size + 1
            val metadataBuilder = r.p0_2.a_2()
            val metadata = format.k
            if (metadata != null) {
              for (entry in metadata.b) {
                entry.a(metadataBuilder)
              }
            }
            // Prefer the format label, then the title from the track's metadata
            val title = format.c?.trim()?.takeIf { it.isNotEmpty() }
              ?: r.p0_2(metadataBuilder).b?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            // "und" is the undetermined language code and is treated as no language. The display
            // name uses the device locale.
            val language = format.d?.let { q1.c0_2.J(it) }
              ?.takeIf { !it.isBlank() && it != "und" }
              ?.let { code ->
                Locale.forLanguageTag(code).getDisplayLanguage(context.resources.configuration.locale)
                  .takeIf { !it.isBlank() }
              }
            val sampleMime = format.m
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
              else -> format.j?.takeIf { !it.isBlank() }
                ?: sampleMime?.substringAfter('/')?.takeIf { !it.isBlank() }
            }
            val channelCount = format.z
            val channels = if (channelCount > 0) context.getString(R.string.audio_track_channels, channelCount.toString()) else null
            val name = title ?: language ?: context.getString(R.string.audio_track_number, position.toString())
            // distinct() removes repeats, such as when the name itself came from the language.
            // With no title, language English and codec AAC, "English" appears once.
            val label = AppUtils.listOfNotNull(name, language, codec, channels).distinct().joinToString(" \u00b7 ")
            list.add(AudioTrackOption(id, label))
            trackOptions[id] = Pair(mediaTrackGroup, trackIndex)
          }
        }
      }
    }
    return list
  }

  override fun videoStats(): FpsCounter.Snapshot? {
    if (released || isImage() || state == "stopped" || state == "idle") return null
    val player = exoPlayer
    player.T()
    val format = player.L ?: return null
    player.T()
    val counters = player.S ?: return null

    synchronized(counters) {}
    // A different counters object means the counts restarted, so the running total must be reset
    // too.
    if (frameStats != counters) {
      frameStatsCounter.reset()
      lastFrameTime = 0L
      frameStats = counters
    }
    val renderedCount = counters.e.toLong()
    // lastFrameTime holds the previous rendered count, so only new frames are added. For example,
    // 300 then 330 adds 30.
    val delta = renderedCount - lastFrameTime
    frameStatsCounter.addFrames(delta)
    lastFrameTime = renderedCount

    player.T()
    val resolution = player.a0
    frameStatsCounter.setFormat(resolution.b, format.m ?: "", resolution.c)

    return frameStatsCounter.snapshot()
  }

  override fun isAudioOnly(): Boolean {
    if (released || currentItem == null || isImage()) return false
    val detectedGroups = exoPlayer.g().b
    // Before any groups are detected, the item's MIME type decides.
    if (detectedGroups.isEmpty()) {
      return currentItem?.mime?.startsWith("audio/") == true
    }
    return detectedGroups.any { group -> group.c.d == 1 } &&
      !detectedGroups.any { group -> group.c.d == 2 }
  }

  override fun currentState(): PlaybackState {
    val duration = duration()
    // A stopped item always reports 0, and a known duration caps the position.
    var position = if (state == "stopped") 0L else position()
    val item = currentItem
    val id = item?.id ?: ""
    val stateValue = state
    if (duration > 0 && position > duration) position = duration
    val actualVolume = if (usesSystemVolume) {
      val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
      // The max is floored at 1 to avoid dividing by zero.
      current / (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1))
    } else volume
    val bufferMs: Long
    if (isImage()) {
      // Images are fully loaded once shown, so buffered equals duration.
      bufferMs = duration
    } else {
      // Buffered position of the player
      val player = exoPlayer
      player.T()
      val buffered: Long
      if (player.a()) {
        val info: f1_2 = player.c0
        buffered = if (info.k == info.b) q1.c0_2.S(player.c0.p) else player.A()
      } else {
        player.T()
        if (player.c0.a.q()) {
          buffered = player.e0
        } else {
          val info: f1_2 = player.c0
          if (info.k.d != info.b.d) {
            buffered = q1.c0_2.S(info.a.n(player.l(), player.a_5).o)
          } else {
            var loadingPositionUs = info.p
            if (player.c0.k.a()) {
              val loading: f1_2 = player.c0
              val period: t1_2.b = loading.a.h(loading.k.a, player.n)
              val groupTimeUs = period.e(player.c0.k.b)
              loadingPositionUs = if (groupTimeUs == Long.MIN_VALUE) period.e else groupTimeUs
            }
            val loading: f1_2 = player.c0
            val timeline: t1_2 = loading.a
            val periodUid = loading.k.a
            val period: t1_2.b = player.n
            timeline.h(periodUid, period)
            buffered = q1.c0_2.S(loadingPositionUs + period.f)
          }
        }
      }
      // Negative buffered values are reported as 0.
      bufferMs = if (buffered < 0L) 0L else buffered
    }
    return PlaybackState(id, stateValue, position, duration, actualVolume, bufferMs, isImage() || exoPlayer.e())
  }

  override fun release() {
    // Flag and generation are set first so queued posts and tasks bail out. Removing callbacks
    // also stops the progress updater posted in init.
    released = true
    currentItem?.remoteFile?.close()
    loadGeneration += 1
    mainHandler.removeCallbacksAndMessages(null)
    executor.shutdownNow()
    val player = exoPlayer
    val builder = StringBuilder("Release ").append(Integer.toHexString(System.identityHashCode(player)))
      .append(" [ExoPlayerLib/2.18.7] [").append(q1.c0_2.e).append("] [")
    val modules = synchronized(r.g0_2::class.java) { r.g0_2.b }
    q1.m_2.f("ExoPlayerImpl", builder.append(modules).append("]").toString())
    player.T()
    if (q1.c0_2.a_5 < 21) {
      val track: AudioTrack? = player.M
      if (track != null) {
        track.release()
        player.M = null
      }
    }
    player.x.a()
    val volumeManager: r1_2 = player.z
    val receiver = volumeManager.e
    if (receiver != null) {
      try {
        volumeManager.a_5.unregisterReceiver(receiver)
      } catch (e: RuntimeException) {
        q1.m_2.h("StreamVolumeManager", "Error unregistering stream volume receiver", e)
      }
      volumeManager.e = null
    }
    val focusManager = player.y
    focusManager.c_4 = null
    focusManager.a()
    if (!player.k.z()) {
      player.l.e(10, h.g(3))
    }
    player.l.d()
    player.i.a()
    player.t.c(player.r_3)
    val idleInfo: f1_2 = player.c0.e(1)
    player.c0 = idleInfo
    val resetInfo: f1_2 = idleInfo.a(idleInfo.b)
    player.c0 = resetInfo
    resetInfo.p = resetInfo.r_3
    player.c0.q = 0L
    player.r_3.release()
    player.h.c()
    player.I()
    val surface = player.O
    if (surface != null) {
      surface.release()
      player.O = null
    }
    player.Y = true
    currentItem = null
    imageView.setImageDrawable(null)
  }

  /**
   * Image position example: offset 2000 while playing with 1500 ms elapsed gives 3500, capped at
   * the image duration.
   */
  fun position(): Long = if (isImage()) (positionOffsetMs + if (state == "playing") (SystemClock.elapsedRealtime() - playStartTime) else 0L).coerceAtMost(duration())
    else exoPlayer.r().let { if (it < 0) 0L else it }

  /**
   * isImage() is true only when currentItem is non-null, so the !! cannot fail here.
   */
  fun duration(): Long = if (isImage()) currentItem!!.imageDurationMs else exoPlayer.A().let { if (it < 0) 0L else it }

  fun isImage(): Boolean = currentItem?.mime?.startsWith("image/") == true

  class TrackMimeComparator : Comparator<u1_2.a_2> {
    override fun compare(left: u1_2.a_2, right: u1_2.a_2): Int =
      AppUtils.compareStrings(left.c.c_4, right.c.c_4)
  }

  companion object {
    // Builds the media source for the item and makes it the player's only playlist entry
    @JvmStatic
    fun prepareSource(item: Playable, dataSourceFactory: p1.i_2.a_2, player: ExoMediaPlayer, mimeType: String?) {
      val mediaBuilder = r.o0_2.a_2()
      val url: String? = item.url
      mediaBuilder.b = if (url == null) null else Uri.parse(url)
      // Only the exact HLS and DASH strings set a type; any other MIME leaves it unset.
      if (mimeType == "application/vnd.apple.mpegurl") {
        mediaBuilder.c = "application/x-mpegURL"
      } else if (mimeType == "application/dash+xml") {
        mediaBuilder.c = "application/dash+xml"
      }
      val media = mediaBuilder.a()
      val source: v0.s_2
      if (item.externalMedia) {
        val extractorsFactory = y.f_2()
        source = v0.i_2(dataSourceFactory, extractorsFactory).c(media)
      } else {
        val extractorsFactory = y.f_2()
        val progressiveFactory = r.w_2(11, extractorsFactory)
        val lock = Any()
        val loadErrorPolicy = p1.s_2()
        val drmConfiguration = media.c.c
        val drmSessionManager: v.h_2 = if (drmConfiguration != null && q1.c0_2.a_5 >= 18) {
          synchronized(lock) {
            val manager: v.b? = if (!q1.c0_2.a(drmConfiguration, null)) v.c_2.b(drmConfiguration) else null
            manager!!
          }
        } else {
          v.h_2.a_5
        }
        source = v0.b0_2(media, dataSourceFactory, progressiveFactory, drmSessionManager, loadErrorPolicy, 1048576)
      }
      if (player.reportsLoadId) {
        val handler = player.mainHandler
        // Tagging with the generation lets load events be matched to the load that produced them.
        val tag = item.id + ":" + player.loadGeneration
        source.m(handler, LoadEventListener(tag))
      }
      val exo = player.exoPlayer
      exo.T()
      val sources = Collections.singletonList(source)
      exo.T()
      exo.T()
      exo.z()
      exo.r()
      exo.D++
      val holders = exo.o
      if (!holders.isEmpty()) {
        val size = holders.size
        // Removed from the end so the remaining indices stay valid.
        for (index in size - 1 downTo 0) {
          exo.o.removeAt(index)
        }
        exo.I = exo.I.d(size)
      }
      val sourceHolders = ArrayList<b1_2.c_2>()
      for (index in 0 until sources.size) {
        val mediaSource = sources[index]
        val holder = b1_2.c_2(mediaSource, exo.p)
        sourceHolders.add(holder)
        holders.add(index + 0, r.b0_2.d_2(holder.a.o, holder.b))
      }
      exo.I = exo.I.c(sourceHolders.size)
      val timeline = j1_2(exo.o, exo.I)
      if (!timeline.q() && -1 >= timeline.j) {
        throw r.l0_2()
      }
      val firstWindowIndex = timeline.b(false)
      val playbackInfo: f1_2 = exo.D(exo.c0, timeline, exo.E(timeline, firstWindowIndex, -9223372036854775807L))
      var playbackState = playbackInfo.e
      if (firstWindowIndex != -1 && playbackState != 1) {
        playbackState = if (!timeline.q() && firstWindowIndex < timeline.j) 2 else 4
      }
      val newPlaybackInfo: f1_2 = playbackInfo.e(playbackState)
      val startPositionUs = q1.c0_2.I(-9223372036854775807L)
      val shuffleOrder = exo.I
      val internalPlayer = exo.k
      val message = r.f0_2.a_2(sourceHolders, shuffleOrder, firstWindowIndex, startPositionUs)
      internalPlayer.i.i(17, message).a()
      com.selvivia.dst.R(newPlaybackInfo, 0, 1, false, exo.c0.b.a != newPlaybackInfo.b.a && !exo.c0.a.q(), 4, exo.y(newPlaybackInfo), -1)
      // A seek made before preparation is applied once, then cleared. Setting prepared sends later
      // seeks straight to the player.
      val seekPosition = player.pendingSeekMs
      if (seekPosition != null) {
        exo.u(seekPosition)
      }
      player.pendingSeekMs = null
      player.prepared = true
      exo.G()
      // Honors a pause() issued while the source was loading.
      exo.K(player.playWhenReady)
    }
  }
}
