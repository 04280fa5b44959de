/*
 * Raises text between "(#+)" markers with a SuperscriptSpan; the parser tries this rule right
 * after the subscript rule.
 */
package markdown

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.SuperscriptSpan

internal class SuperscriptRule : MarkdownRule("(#+)", "(#+)") {
    override fun copy(): MarkdownRule {
        return SuperscriptRule()
    }

    /**
     * Spans from start to the builder's end, which is the just-appended segment.
     */
    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        builder.setSpan(SuperscriptSpan(), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
