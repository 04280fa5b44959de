/*
 * Underlines text between "(__)" markers; a "(__)" position does not start with "__", so the
 * earlier UnderlineRule cannot claim it.
 */
package markdown

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan

internal class ParenUnderlineRule : MarkdownRule("(__)", "(__)") {
    override fun copy(): MarkdownRule {
        return ParenUnderlineRule()
    }

    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        builder.setSpan(UnderlineSpan(), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
