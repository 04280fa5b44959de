/*
 * Lowers text between "(#-)" markers with a SubscriptSpan over the segment the parser has just
 * appended.
 */
package markdown

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.SubscriptSpan

internal open class SubscriptRule : MarkdownRule("(#-)", "(#-)") {
    override fun copy(): MarkdownRule {
        return SubscriptRule()
    }

    /**
     * Exclusive flags keep text appended later outside the span.
     */
    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        builder.setSpan(SubscriptSpan(), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
