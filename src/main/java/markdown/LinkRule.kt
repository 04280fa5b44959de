package markdown

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.URLSpan

/**
 * Matches "[text](url)"; innerText holds the visible text and url the link target.
 */
internal class LinkRule : MarkdownRule("[", "](") {
    private var url = ""

    /**
     * A copy starts with an empty url, and the parser must set myColor again.
     */
    override fun copy(): MarkdownRule {
        return LinkRule()
    }

    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        // Apply actual color here
        if ((myColor.int != null) && (myColor.int != 0)) {
            val colorToUse = myColor.int
            builder.setSpan(
                ColoredUrlSpan(url, colorToUse!!),
                start,
                builder.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            // A color value of 0 gets a plain URLSpan.
            builder.setSpan(
                URLSpan(url),
                start,
                builder.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * Split input by first opening marker and lastIndexOf() closing marker.
     * Strips any surrounding markup and returns inner text.
     */
    override fun extract(input: String): String {
        val startIndex = input.indexOf(startText)
        val partialText = input.substring(startText.length + startIndex)

        var endIndexLast = partialText.lastIndexOf(endText)
        var endIndexURLNotation = partialText.indexOf(")", endIndexLast + 2)

        innerText = if (endIndexLast == -1)
            ""
        else {
            input.substring(startText.length + startIndex, startText.length + endIndexLast)
        }
        val markers = countMarkers(innerText)
        if (markers.first == markers.second && markers.first > 0) {
            endIndexLast = partialText.indexOf(endText) // Address misalign "](" characters
            endIndexURLNotation = partialText.indexOf(")")
            innerText = if (endIndexLast == -1) "" else input.substring(
                startIndex + startText.length,
                startText.length + endIndexLast
            )
        }

        // No complete "](...)" part: treat the opening marker as plain text
        if (endIndexLast == -1 || endIndexURLNotation < endIndexLast + 2) {
            innerText = ""
            return innerText
        }

        // Step past the two characters of "](" to the start of the URL.
        endIndexLast += 2
        val endIndexSplit = partialText.substring(endIndexLast, endIndexURLNotation)
        url = endIndexSplit
        return innerText
    }

    // The extra character is the closing ")" of the URL.
    override fun getTotalLength(): Int =
        startText.length + innerText.length + endText.length + url.length + 1
}
