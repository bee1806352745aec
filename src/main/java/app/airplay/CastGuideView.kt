/*
 * Builds a scrollable card of step-by-step casting instructions from string resources, inline
 * drawable icons and a bold service name. showGuide is the entry point: it clears the container
 * and rebuilds a titled section of numbered steps for each way of casting that the given type
 * supports. formatTemplate fills resource placeholders with styled pieces, imageSpan turns
 * drawables into inline icons, and addText adds each line as its own TextView. The castType and
 * title fields remember the last request so that repeated identical calls do nothing.
 */
package app.airplay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.TextDirectionHeuristicCompat
import androidx.core.text.TextDirectionHeuristicsCompat
import bidi.TextDirection
import com.selvivia.dst.R

@SuppressLint("ViewConstructor")
internal class CastGuideView(context: Context) : ScrollView(context) {
    /**
     * Single vertical column that holds every line of the guide; showGuide empties and refills it
     * on each rebuild.
     */
    private val container = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val hp = dimenToPixels(R.dimen.dp24)
        val vp = dimenToPixels(R.dimen.dp20)
        setPadding(hp, vp, hp, vp)
    }
    /**
     * Starts at 0, which is never a valid resource id, so the first showGuide call always builds
     * content.
     */
    private var castType = 0
    private var title = ""

    init {
        // Fill viewport stretches the column to the card's height when the guide is shorter than
        // the card; clipToOutline clips children to the background's rounded corners.
        isFillViewport = true
        background = GradientDrawable().apply {
            setColor(ContextCompat.getColor(context, R.color.selvivia_tv_card))
            cornerRadius = dimenToPixels(R.dimen.dp20).toFloat()
        }
        clipToOutline = true
        addView(container, FrameLayout.LayoutParams(-1, -2))
    }

    private fun dimenToPixels(dimenId: Int) = resources.getDimensionPixelSize(dimenId)

    private fun imageSpan(drawableId: Int): SpannableStringBuilder {
        // mutate() gives this drawable its own state before setBounds, so other users of the same
        // resource are not changed.
        val d = checkNotNull(ContextCompat.getDrawable(context, drawableId)).mutate()
        val h = dimenToPixels(R.dimen.dp28)
        // Scales width to keep the aspect ratio at a fixed height. For example, a 100x50 intrinsic
        // drawable with h = 56 px gets w = 112. A drawable with no intrinsic height is drawn
        // square.
        val w = if (d.intrinsicHeight > 0)
            (h.toFloat() * d.intrinsicWidth / d.intrinsicHeight).toInt().coerceAtLeast(1)
        else h
        d.setBounds(0, 0, w, h)
        // The span draws the drawable in place of the single replacement character.
        return SpannableStringBuilder("\uFFFC").apply {
            setSpan(ImageSpan(d, ImageSpan.ALIGN_BASELINE), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    // Replaces each %N$s placeholder of the string resource with the N-th (possibly styled) argument.
    private fun formatTemplate(resId: Int, vararg args: CharSequence): SpannableStringBuilder {
        // Literal text between matches is copied unchanged, and spans on the arguments are kept.
        // For "Tap %2$s then %1$s" with args (a, b), the result is "Tap b then a". Only the %N$s
        // form is replaced. A number above the argument count, or 0, throws.
        val t = context.getString(resId)
        val result = SpannableStringBuilder()
        var pos = 0
        for (m in Regex("%([0-9]+)[\$]s").findAll(t)) {
            result.append(t, pos, m.range.first)
            result.append(args[m.groupValues[1].toInt() - 1])
            pos = m.range.last + 1
        }
        return result.append(t, pos, t.length)
    }

    fun showGuide(type: Int, name: String) {
        // A call with the same type and name keeps the current views. Any change rebuilds
        // everything.
        if (castType == type && title == name) return
        // Recorded before castType is overwritten, so the final scrollTo resets the scroll only
        // when the type changed, not just the name.
        val typeChanged = castType != type
        castType = type
        title = name
        container.removeAllViews()

        val service = SpannableStringBuilder(name).apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Builds the "connect" step and appends the suffix wrapped for the layout's text direction.
        fun appendBidiText(response: SpannableStringBuilder, text: String): SpannableStringBuilder {
            // Base direction of the surrounding layout; the suffix is measured against it.
            val theme = if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
                TextDirection.RTL else TextDirection.LTR
            // The bold service name fills the connect template. An empty suffix returns the
            // template alone, with no direction marks.
            val result = formatTemplate(R.string.cast_guide_connect, response)
            if (text.isEmpty()) return result
            // Requires the theme heuristic to be a TextDirectionHeuristicCompat; any other heuristic throws
            // here.
            val isRtl = (theme.heuristic as TextDirectionHeuristicCompat).isRtl(text, 0, text.length)
            val buf = SpannableStringBuilder().apply {
                // When bit 2 of the theme flags is set, a leading mark is added. It is LRM if the
                // base is LTR and the suffix reads as RTL or starts with strong direction 1, and
                // RLM in the mirrored RTL case. Otherwise nothing is added.
                val stereoReset = (theme.flags and 2) != 0
                val lrMark = TextDirection.LRM
                val rlMark = TextDirection.RLM
                val isRtlText = theme.isRtl
                if (stereoReset) {
                    val b = (if (isRtl) TextDirectionHeuristicsCompat.RTL else TextDirectionHeuristicsCompat.LTR).isRtl(text, 0, text.length)
                    append(
                        if (!isRtlText && (b || TextDirection.startStrongDir(text) == 1)) lrMark
                        else if (isRtlText && (!b || TextDirection.startStrongDir(text) == -1)) rlMark
                        else ""
                    )
                }
                // A suffix whose direction differs from the base is wrapped in an embedding
                // character for its own direction (0x202B or 0x202A) and closed with 0x202C. A
                // suffix that matches the base is appended as is.
                if (isRtl != isRtlText) {
                    append(if (isRtl) 0x202B.toChar() else 0x202A.toChar())
                    append(text)
                    append(0x202C.toChar())
                } else append(text)
                // Trailing mark: LRM on an LTR base when the suffix reads as RTL or ends with
                // strong direction 1, RLM on an RTL base unless the suffix reads as RTL and does
                // not end with -1.
                val b = (if (isRtl) TextDirectionHeuristicsCompat.RTL else TextDirectionHeuristicsCompat.LTR).isRtl(text, 0, text.length)
                append(
                    if (!isRtlText && (b || TextDirection.endStrongDir(text) == 1)) lrMark
                    else if (!isRtlText || b && TextDirection.endStrongDir(text) != -1) ""
                    else rlMark
                )
            }
            // toString() drops spans, but buf holds only plain characters and marks.
            result.append(buf.toString())
            return result
        }
        fun loadString(resId: Int) = context.getString(resId)

        // The prefix list has three entries, so each section takes at most three steps; a fourth
        // would throw IndexOutOfBoundsException.
        fun addSteps(title: CharSequence, vararg steps: CharSequence) {
            addText(SpannableStringBuilder("\uD83D\uDD34 ").append(title), R.dimen.sp18, true)
            for ((i, step) in steps.withIndex()) {
                addText(
                    SpannableStringBuilder(
                        listOf("1\uFE0F\u20E3 ", "2\uFE0F\u20E3 ", "3\uFE0F\u20E3 ")[i]
                    ).append(step), R.dimen.sp16, false
                )
            }
            (container.getChildAt(container.childCount - 1).layoutParams as LinearLayout.LayoutParams).bottomMargin =
                dimenToPixels(R.dimen.dp24)
        }

        // Built once and shared by the sections that need them.
        val rppLogo = formatTemplate(
            R.string.cast_guide_install, loadString(R.string.app_src_name), imageSpan(R.drawable.img_src_logo)
        )
        val airplayMirror = formatTemplate(R.string.cast_guide_apple, imageSpan(R.drawable.img_apple))
        // Every type except cloud drive starts with the network note and its own bottom gap.
        if (type != R.string.cast_cloud_drive) {
            addText(loadString(R.string.cast_guide_network), R.dimen.sp16, false)
            (container.getChildAt(container.childCount - 1).layoutParams as LinearLayout.LayoutParams).bottomMargin =
                dimenToPixels(R.dimen.dp20)
        }

        // type is a string resource id. A value not matched here leaves only the network note.
        when (type) {
            R.string.rpp_cast_start -> {
                addSteps(
                    airplayMirror,
                    formatTemplate(R.string.cast_guide_mirror, imageSpan(R.drawable.img_mirror)),
                    appendBidiText(service, " (AirPlay)"),
                    loadString(R.string.cast_guide_screen_auto)
                )
                addSteps(
                    rppLogo,
                    appendBidiText(service, ""),
                    formatTemplate(
                        R.string.cast_guide_choose,
                        loadString(R.string.rpp_cast_start),
                        imageSpan(R.drawable.ic_cast)
                    ),
                    loadString(R.string.cast_guide_screen_auto)
                )
            }

            R.string.cast_apps -> {
                addSteps(
                    loadString(R.string.cast_guide_video_apps),
                    formatTemplate(R.string.cast_guide_video_button, imageSpan(R.drawable.img_cast_tv)),
                    formatTemplate(R.string.cast_guide_video_connect, service),
                    loadString(R.string.cast_guide_video_auto)
                )
            }

            R.string.cast_album -> {
                addSteps(
                    formatTemplate(R.string.cast_guide_android, imageSpan(R.drawable.img_android)),
                    formatTemplate(
                        R.string.cast_guide_android_open,
                        imageSpan(R.drawable.img_mirror),
                        imageSpan(R.drawable.img_cast)
                    ),
                    appendBidiText(service, " (DLNA)"),
                    loadString(R.string.cast_guide_android_album)
                )
                addSteps(
                    airplayMirror,
                    formatTemplate(R.string.cast_guide_airplay_album, imageSpan(R.drawable.img_cast)),
                    appendBidiText(service, " (AirPlay)"),
                    loadString(R.string.cast_guide_album_auto)
                )
                addSteps(
                    rppLogo,
                    appendBidiText(service, ""),
                    formatTemplate(
                        R.string.cast_guide_choose_album,
                        loadString(R.string.cast_album),
                        imageSpan(R.drawable.ic_album),
                        loadString(R.string.cast_file),
                        imageSpan(R.drawable.ic_movie)
                    ),
                    loadString(R.string.cast_guide_album_auto)
                )
            }

            R.string.cast_cloud_drive -> {
                addSteps(
                    rppLogo,
                    appendBidiText(service, ""),
                    formatTemplate(
                        R.string.cast_guide_choose, loadString(R.string.cast_remote_storage),
                        imageSpan(R.drawable.ic_storage)
                    ),
                    loadString(R.string.cast_guide_storage_auto)
                )
            }
        }

        // Only after a type change is the card scrolled back to the top; a name change keeps the
        // reader's position.
        if (typeChanged) scrollTo(0, 0)
    }

    private fun addText(text: CharSequence, textSizeResId: Int, bold: Boolean) {
        container.addView(TextView(context).apply {
            setText(text)
            // Text direction follows the layout direction, so RTL locales lay out each line right
            // to left and START gravity aligns with it.
            textDirection =
                if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
                    View.TEXT_DIRECTION_RTL
                else View.TEXT_DIRECTION_LTR
            gravity = Gravity.START
            // The dimension resource is read in pixels and applied in pixel units, so it is not
            // scaled a second time.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(textSizeResId))
            setTextColor(ContextCompat.getColor(context, R.color.selvivia_text_primary))
            // Keeps the current font family and adds only bold.
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dimenToPixels(R.dimen.dp6), 0, dimenToPixels(R.dimen.dp6))
            setLineSpacing(dimenToPixels(R.dimen.dp4).toFloat(), 1f)
        }, LinearLayout.LayoutParams(-1, -2))
    }
}
