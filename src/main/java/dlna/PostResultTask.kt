package dlna

import app.airplay.DlnaController
import app.airplay.ReceiverMedia
import app.settings.LanguageSettings
import com.selvivia.dst.DlnaNative
import com.selvivia.dst.R
import mirror.decode.ImageNameResolver

/**
 * Applies a metadata fetch to the loaded DLNA item on the main thread: the server's file name
 * replaces the generic "DLNA video/audio/image" name when the metadata gave no title, and an EXIF
 * capture date becomes its "media-date:" details. A result for a replaced bridge or an older
 * SET_URI is dropped.
 */
class PostResultTask(
    private val dlna: DlnaNative,
    private val generation: Long,
    private val result: ImageNameResolver.ResolveResult,
) : Runnable {
    override fun run() {
        if (DlnaController.dlnaNative !== dlna || DlnaController.duration != generation) return
        val media = DlnaController.session ?: return
        val context = LanguageSettings.createLocalizedContext(DlnaController.app)
        val generic = listOf(R.string.dlna_image_name, R.string.dlna_audio_name, R.string.dlna_video_name)
            .any { context.getString(it) == media.name }
        DlnaController.session = ReceiverMedia(
            media.item,
            media.playId,
            if (generic && result.filename.isNotBlank()) result.filename else media.name,
            if (result.date.isBlank()) media.details else "media-date:${result.date}",
        )
    }
}
