package bidi

import androidx.core.text.TextDirectionHeuristicCompat
import androidx.core.text.TextDirectionHeuristicsCompat

/** The text direction heuristics CastGuideView wraps its bidi text with, over androidx's. */
object DirectionHeuristics {
    /** Whether the first length characters of a text read right to left. */
    class DirectionMatcher(private val heuristic: TextDirectionHeuristicCompat) {
        fun isRtl(text: CharSequence, length: Int) = heuristic.isRtl(text, 0, length)
    }

    @JvmField val LTR = DirectionMatcher(TextDirectionHeuristicsCompat.LTR)
    @JvmField val RTL = DirectionMatcher(TextDirectionHeuristicsCompat.RTL)
    @JvmField val FIRSTSTRONG_LTR = DirectionMatcher(TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR)
}
