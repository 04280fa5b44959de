/*
 * Turns marked-up text into a SpannableString by scanning left to right and matching the first
 * registered rule whose opening marker starts at the current position. Text goes into one
 * SpannableStringBuilder, and every rule active for a segment spans it. A matched rule's inner
 * text is parsed again with the parent's rules plus that rule, and the rest is parsed with the
 * parent's rules. The rule list and myParent are shared companion state, and parse sets myParent
 * before any FontTag match reads it.
 */
package markdown

import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import app.core.AppCache
import app.secure.ColorValue
import com.quaridor.ccmd.ui.UiComponent

/**
 * MarkdownParser.kt
 *
 * Main parsing engine. Applies ordered MarkdownRules to generate
 * a SpannableString from a markdown-formatted input string.
 */
internal class MarkdownParser {
    companion object Parser {
        /**
         * Prototype rules in match priority order; per-match state goes only to the copies that
         * findRule returns.
         */
        private val rules: ArrayList<MarkdownRule> = ArrayList()
        var myParent: UiComponent? = null

        /**
         * Order matters because findRule takes the first hit: "***x***" matches BoldItalicRule,
         * not BoldRule or ItalicRule, which are checked later.
         */
        init {
            rules.add(BoldItalicRule())
            rules.add(BoldItalicTag())
            rules.add(BoldRule())
            rules.add(BoldTag())
            rules.add(ItalicRule())
            rules.add(ItalicTag())
            rules.add(UnderlineRule())
            rules.add(ParenUnderlineRule())
            rules.add(SubscriptRule())
            rules.add(SuperscriptRule())
            rules.add(LinkRule())
            rules.add(ColorTag())
            rules.add(FontTag())
        }

        /**
         * Appends segment unless skipSegment is "nested", then has each rule in rulesContext span
         * from the old length to the new end, so nested styles stack on the same text.
         */
        private fun appendSegment(
            rulesContext: ArrayList<MarkdownRule>,
            segment: String,
            builder: SpannableStringBuilder,
            skipSegment: String
        ) {
            val start = builder.length
            if (skipSegment != "nested")
                builder.append(segment)
            for (rule in rulesContext) {
                rule.applySpan(start, builder)
            }
        }

        private fun findRule(input: String): MarkdownRule? {
            for (rule in rules) {
                if (rule.startsWith(input)) {
                    // A fresh copy keeps this match's innerText and url off the shared prototype.
                    return rule.copy()
                }
            }
            return null
        }

        fun containsRule(input: String): Boolean {
            for (rule in rules) {
                if (rule.containsMarkers(input))
                    return true
            }
            return false
        }

        /**
         * Only results for input that contains markers are cached; plain input is wrapped anew on
         * each call.
         */
        fun parse(input: String, parent: UiComponent?): SpannableString {
            val cache = AppCache.getCache()
            var result = cache.getCached("session", input)
            if (result == null) {
                if (containsRule(input)) {
                    val builder = SpannableStringBuilder()
                    val activeRules: ArrayList<MarkdownRule> = ArrayList()
                    myParent = parent
                    // PlainTextRule sets no span and only fills the starting context.
                    activeRules.add(PlainTextRule())
                    parseRecursive(input, builder, activeRules, ColorValue(Color.TRANSPARENT))
                    result = SpannableString(builder)
                    cache.putCached("session", input, result)
                } else {
                    result = SpannableString(input)
                }
            }
            return result as SpannableString
        }

        /**
         * activeRules are the spans around this input; parentColor is handed to any LinkRule and
         * passed down.
         */
        private fun parseRecursive(
            input: String,
            builder: SpannableStringBuilder,
            activeRules: ArrayList<MarkdownRule>,
            parentColor: ColorValue
        ) {
            if (!containsRule(input)) {
                appendSegment(activeRules, input, builder, "")
                return
            }

            val length = input.length
            var index = 0
            var previousIndex = 0

            while (index < length) {
                val remaining = input.substring(index)
                val matchedRule = findRule(remaining)

                if (matchedRule != null) {
                    // Set the parents - if applicable

                    if (matchedRule is FontTag)
                        matchedRule.myParent = myParent
                    if (matchedRule is LinkRule) {
                        matchedRule.myColor = parentColor
                    }

                    val inner = matchedRule.extract(remaining)
                    if (inner.isNotEmpty()) {
                        if (previousIndex < index) {
                            val prefix = input.substring(previousIndex, index)
                            appendSegment(activeRules, prefix, builder, "")
                        }
                        val childRules = ArrayList<MarkdownRule>()
                        // A lone PlainTextRule is dropped, so child contexts hold only styling
                        // rules.
                        if (!(activeRules.size == 1 && activeRules[0] is PlainTextRule))
                            childRules.addAll(activeRules)
                        childRules.add(matchedRule)

                        if (containsRule(inner)) {
                            // Nothing is appended here; the recursive call appends the inner
                            // pieces, each spanned with childRules.
                            appendSegment(childRules, inner, builder, "nested")
                            // Nested color tag...
                            if (matchedRule is ColorTag)
                                // A ColorTag's own color becomes the color for links inside it.
                                parseRecursive(inner, builder, childRules, matchedRule.myColor)
                            else
                                parseRecursive(inner, builder, childRules, parentColor)
                        } else {
                            appendSegment(childRules, inner, builder, "")
                        }

                        // Example: "a **b** c" matches at index 2 with inner "b" and total length
                        // 2+1+2=5, so index becomes 7 and " c" is parsed with the outer rules.
                        index += matchedRule.getTotalLength()
                        if (index < length) {
                            val restInput = input.substring(index)
                            parseRecursive(restInput, builder, activeRules, parentColor)
                        }
                        return
                    } else {
                        // Empty inner text: the opening marker is emitted as literal text together
                        // with the pending prefix.
                        val prefix = input.substring(
                            previousIndex,
                            index + matchedRule.startText.length
                        )
                        appendSegment(activeRules, prefix, builder, "")

                        previousIndex = index + matchedRule.startText.length
                        // With the index++ below, index lands just past the marker, equal to
                        // previousIndex.
                        index += matchedRule.startText.length - 1
                    }
                } else {
                    // Once no markers remain ahead, the rest is appended in one piece and scanning
                    // stops.
                    if (!containsRule(remaining)) {
                        appendSegment(activeRules, remaining, builder, "")
                        break
                    }
                }
                index++
            }
        }
    }
}
