/*
 * A rule with empty markers whose applySpan sets nothing; it serves as the parser's base context
 * for unstyled text.
 */
package markdown

import android.text.SpannableStringBuilder

internal class PlainTextRule() : MarkdownRule("", "") {
    override fun applySpan(start: Int, builder: SpannableStringBuilder) {

    }

    override fun copy(): MarkdownRule {
        return PlainTextRule()
    }
}
