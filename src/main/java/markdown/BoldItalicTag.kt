/*
 * Applies bold and italic together to text wrapped in the (***) marker pair by laying two
 * StyleSpans over the same range.
 */
package markdown

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

class BoldItalicTag : MarkdownRule("(***)", "(***)") {
    /**
     * Both spans run from start to the builder's current length, so only text already appended is
     * styled, and the exclusive flags keep later appends out of the spans.
     */
    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        builder.setSpan(
            StyleSpan(Typeface.BOLD),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            StyleSpan(Typeface.ITALIC),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    override fun copy(): MarkdownRule {
        return BoldItalicTag()
    }

}
