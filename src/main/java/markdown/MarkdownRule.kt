package markdown

import android.text.SpannableStringBuilder
import app.secure.ColorValue
import com.quaridor.ccmd.ui.UiComponent

/**
 * MarkdownRule.kt
 *
 * Defines the base class for all markdown formatting rules.
 * Each rule supports detection, extraction, and span application.
 */
abstract class MarkdownRule(
    val startText: String,
    val endText: String
) {
    /**
     * Set by extract; getTotalLength reads it, so extract must run before the length is used.
     */
    var innerText: String = ""
    var myParent: UiComponent? = null
    /**
     * Must be assigned before it is read; the parser assigns it to a LinkRule before calling
     * extract.
     */
    lateinit var myColor: ColorValue

    /**
     * Counts the occurrences of a marker within the input, ignoring case.
     */
    private fun countNestedOccurrences(input: String, marker: String): Int {
        var count = 0
        var index = 0
        while (index != -1) {
            index = input.indexOf(marker, startIndex = index, ignoreCase = true)
            if (index != -1) {
                count++
                index += marker.length
            }
        }
        return count
    }

    /**
     * Split input by first opening marker and lastIndexOf() closing marker.
     * Strips any surrounding markup and returns inner text.
     */
    open fun extract(input: String): String {
        // The parser calls this only after startsWith matched, so startIndex is 0 there.
        val startIndex = input.indexOf(startText)
        val partialText = input.substring(startText.length + startIndex)

        val endIndex = partialText.lastIndexOf(endText)
        innerText = if (endIndex == -1) {
            ""
        } else {
            input.substring(startText.length + startIndex, endIndex + startText.length)
        }

        // Check if nested markers are present and attempt to isolate inner content correctly
        val markers = countMarkers(innerText)
        // Balanced markers inside mean the last closer belonged to a later pair. Example: "**a**
        // and **b**" first yields "a** and **b" (two of each), so the first closer is used and the
        // result is "a".
        if (markers.first == markers.second && markers.first > 0) {
            val sIndex = partialText.indexOf(endText)
            innerText = if (sIndex == -1) "" else input.substring(
                startIndex + startText.length,
                sIndex + startText.length
            )
        }

        return innerText
    }

    fun countMarkers(input: String): Pair<Int, Int> {
        val st = countNestedOccurrences(input, startText)
        val en = countNestedOccurrences(input, endText)
        return Pair(st, en)
    }

    open fun containsMarkers(input: String): Boolean {
        // A closer counts only after the opener, so "a*b" gives false and "a*b*" gives true.
        val startIndex = input.indexOf(startText, startIndex = 0, ignoreCase = true)
        if (startIndex == -1)
            return false
        val partialText =
            input.substring(startIndex = startText.length + startIndex)
        val endIndex =
            partialText.lastIndexOf(endText, startIndex = partialText.length, ignoreCase = true)
        return startIndex != -1 && endIndex != -1
    }

    open fun startsWith(input: String): Boolean {
        // True only when the input begins with the marker, ignoring case.
        return input.indexOf(startText, startIndex = 0, ignoreCase = true) == 0
    }

    /**
     * Apply a visual style (span) to the string range in the builder.
     */
    open fun applySpan(start: Int, builder: SpannableStringBuilder) {}

    /**
     * Total number of characters consumed by this rule.
     */
    open fun getTotalLength(): Int = (startText.length + innerText.length + endText.length)
    /**
     * The parser keeps one instance per rule and works on copies, because extract stores per-match
     * state.
     */
    abstract fun copy(): MarkdownRule
}
