/*
 * Applies bold style to text wrapped in the (**) marker pair; it is open for subclassing, and copy
 * returns a new BoldTag instead of this instance.
 */
package markdown

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

open class BoldTag : MarkdownRule("(**)", "(**)") {
    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        builder.setSpan(
            StyleSpan(Typeface.BOLD),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    override fun copy(): MarkdownRule {
        return BoldTag()
    }

}
