/*
 * Renders text wrapped in "***" as both bold and italic by setting two StyleSpans over the segment
 * the parser has just appended.
 */
package markdown

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

internal class BoldItalicRule : MarkdownRule("***", "***") {
    override fun copy(): MarkdownRule {
        return BoldItalicRule()
    }

    /**
     * Both spans run from start, where the segment began, to the builder's current end.
     */
    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        builder.setSpan(
            StyleSpan(Typeface.BOLD),
            start,
            builder.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            StyleSpan(Typeface.ITALIC),
            start,
            builder.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
}
