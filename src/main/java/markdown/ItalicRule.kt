/*
 * Makes text between single "*" markers italic; the parser tries it after the "**" rule, so it
 * matches only where no "**" starts.
 */
package markdown

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

internal class ItalicRule : MarkdownRule("*", "*") {
    override fun copy(): MarkdownRule {
        return ItalicRule()
    }

    /**
     * Covers the segment just appended, from start to the builder's end.
     */
    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        builder.setSpan(
            StyleSpan(Typeface.ITALIC),
            start,
            builder.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
}
