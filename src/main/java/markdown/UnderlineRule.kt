/*
 * Underlines text between "__" markers with an UnderlineSpan over the segment the parser has just
 * appended.
 */
package markdown

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan

internal class UnderlineRule() : MarkdownRule("__", "__") {
    override fun copy(): MarkdownRule {
        return UnderlineRule()
    }

    /**
     * Exclusive flags keep text appended later outside the span.
     */
    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        builder.setSpan(UnderlineSpan(), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
