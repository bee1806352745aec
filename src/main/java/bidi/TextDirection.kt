package bidi

import androidx.core.text.TextDirectionHeuristicsCompat

/**
 * A layout direction for bidi wrapping: the heuristic that decides a text's direction (the first
 * strong character, else left to right), the flags (2 = marks around the text that reset the
 * direction on both sides) and whether the layout reads right to left.
 */
class TextDirection private constructor(val isRtl: Boolean) {
    val heuristic: Any = TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR
    val flags = 2

    companion object {
        @JvmField val LTR = TextDirection(false)
        @JvmField val RTL = TextDirection(true)
        const val LRM = "\u200E"
        const val RLM = "\u200F"

        /** 1 when the first strongly directed character of text is right to left, -1 when left to right, else 0. */
        fun startStrongDir(text: CharSequence): Int = text.firstNotNullOfOrNull { strongDir(it) } ?: 0

        /** The same for the last strongly directed character. */
        fun endStrongDir(text: CharSequence): Int = text.reversed().firstNotNullOfOrNull { strongDir(it) } ?: 0

        private fun strongDir(c: Char): Int? = when (Character.getDirectionality(c)) {
            Character.DIRECTIONALITY_LEFT_TO_RIGHT, Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING,
            Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE -> -1
            Character.DIRECTIONALITY_RIGHT_TO_LEFT, Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC,
            Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING, Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE -> 1
            else -> null
        }
    }
}
