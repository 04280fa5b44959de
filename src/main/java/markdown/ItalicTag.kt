/*
 * Italicizes text wrapped in the (*) marker pair and overrides startsWith to decide whether input
 * opens with that marker.
 */
package markdown

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

class ItalicTag : MarkdownRule("(*)", "(*)") {
    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        builder.setSpan(
            StyleSpan(Typeface.ITALIC),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    override fun copy(): MarkdownRule {
        return ItalicTag()
    }

    override fun startsWith(input: String): Boolean {
        // A result of 0 means the input opens with the marker; any other position, or -1 when it
        // is absent, makes startsWith return false.
        val markerIndex = input.indexOf(startText, 0, false)
        // When a character follows the marker and it is not '*', true is returned early; otherwise
        // the result still comes from markerIndex == 0.
        if (markerIndex == 0 && markerIndex + 1 < input.length) {
            if (input[markerIndex + 1] != '*') return true
        }
        return markerIndex == 0
    }
}
