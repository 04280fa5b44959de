/*
 * Makes text between "**" markers bold with one StyleSpan over the segment the parser has just
 * appended.
 */
package markdown

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

internal open class BoldRule : MarkdownRule("**", "**") {
    override fun copy(): MarkdownRule {
        return BoldRule()
    }

    /**
     * Exclusive flags keep text appended later outside the span.
     */
    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
