package com.selvivia.dst

import android.util.Log
import app.airplay.PhotoCache
import java.io.File
import mirror.decode.HevcSupportChecker

class AirPlayNative(
    private val event: (Int, Int, Int, Int) -> Unit,
    private val packet: (Boolean, ByteArray, Long, Int) -> Unit,
    private val url: (Int, String, Double, Boolean) -> Unit = { _, _, _, _ -> },
) {
    private var handle = 0L
    private var photos: PhotoCache? = null

    // Seven slots, all zero except the last, which starts at 3.0. Always replaced whole, never
    // edited in place, so a volatile read sees one consistent array.
    @Volatile
    var playback: DoubleArray = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 3.0)

    private external fun create(name: ByteArray, hw: ByteArray, key: String, width: Int, height: Int, fps: Int, hevcSupported: Boolean): Long
    private external fun port(handle: Long): Int
    private external fun destroy(handle: Long)

    // Returns 0 when the receiver is not started.
    @Synchronized
    fun listenerPort(): Int = handle.takeIf { it != 0L }?.let { port(it) } ?: 0

    fun onEvent(kind: Int, code: Int, status: Int, view: Int) = event.invoke(kind, code, status, view)

    fun onPacket(video: Boolean, data: ByteArray, time: Long, trackId: Int) = packet.invoke(video, data, time, trackId)

    fun onUrl(kind: Int, location: String, position: Double, paused: Boolean) {
        // Kinds 0 and 4 reset every slot to zero, including the last one.
        if (kind == 0 || kind == 4) playback = DoubleArray(7) { 0.0 }
        url.invoke(kind, location, position, paused)
    }

    fun onUrlBytes(kind: Int, location: ByteArray, position: Double, paused: Boolean) =
        onUrl(kind, String(location, Charsets.UTF_8), position, paused)

    fun playbackInfo(): DoubleArray = playback.copyOf()

    // Null when not started or when caching throws.
    fun preparePhoto(action: String, key: String, session: String, bytes: ByteArray): String? = try {
        photos?.cacheImage(action, key, session, bytes)
    } catch (_: Exception) {
        null
    }

    @Synchronized
    fun start(name: String, hardware: ByteArray, keyfile: String, width: Int = 1920, height: Int = 1080, fps: Int = 30, hevc: Boolean = false): Boolean {
        // Throws IllegalStateException if already started. Photos are cached in "airplay-photos"
        // beside the key file.
        check(handle == 0L); photos = PhotoCache(File(File(keyfile).parentFile, "airplay-photos"))
        // HEVC is offered only if requested and the checker accepts this size and rate.
        val hevcSupported = hevc && HevcSupportChecker.isHevcSupported(width, height, fps)
        Log.i("RpAirPlay", "Mirror capabilities: width=$width height=$height fps=$fps hevc=$hevcSupported")
        handle = create(name.toByteArray(Charsets.UTF_8), hardware, keyfile, width, height, fps, hevcSupported)
        // A zero handle means create failed. The handle stays 0, so start may be called again.
        return handle != 0L
    }

    @Synchronized
    fun stop() {
        if (handle != 0L) {
            destroy(handle); handle = 0L; photos?.clear()
            photos = null
        }
    }

    companion object {
        /**
         * Loads the native library before any external function can run.
         */
        init { System.loadLibrary("rpairplay") }
    }
}
