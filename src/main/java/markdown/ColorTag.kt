/*
 * Colors text written as (#C name)text(#C) with a foreground color span. extract parses the color
 * name and inner text into fields, and applySpan then uses the stored color, so extract must run
 * first. getTotalLength reports how many input characters the whole tag used.
 */
package markdown

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import app.secure.ColorValue

class ColorTag : MarkdownRule("(#C ", "(#C)") {
    /**
     * Raw length of the name between "(#C " and the first ')', used by getTotalLength; it stays 0
     * when the name is empty.
     */
    private var nameLength = 0

    override fun applySpan(start: Int, builder: SpannableStringBuilder) {

        val colorInt: Int = myColor.int
        builder.setSpan(
            ForegroundColorSpan(colorInt),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    override fun extract(input: String): String {
        val startMarkerPos = input.indexOf(startText, 0, true)
        // The name ends at the first ')' in the input; startText itself has none.
        val startInnerPos = input.indexOf(")", 0, true)
        // Taking the last end marker keeps nested (#C) tags inside the inner text.
        val endInnerPos = input.lastIndexOf(endText, input.length, true)
        innerText = when {
            endInnerPos == -1 -> ""
            else -> input.substring(startInnerPos + 1, endInnerPos)
        }
        val innerResult = countMarkers(innerText)
        // If countMarkers gives equal, nonzero counts and the inner text's first end marker
        // precedes its first start marker, the text is cut at the first end marker; e.g. "(#C
        // red)a(#C) (#C blue)b(#C)" first yields "a(#C) (#C blue)b", then just "a".
        if (innerResult.first == innerResult.second && innerResult.first > 0) {
            val indexOfStartMarkerInner = innerText.indexOf(startText, 0, true)
            val indexOfEndMarkerInner = innerText.indexOf(endText, 0, true)
            if (indexOfStartMarkerInner > indexOfEndMarkerInner) {
                val firstEndIndex = input.indexOf(endText, 0, true)
                innerText = when {
                    firstEndIndex == -1 -> ""
                    else -> input.substring(startInnerPos + 1, firstEndIndex)
                }
            }
        }
        var fontName = input.substring(startMarkerPos + startText.length, startInnerPos)
        if (!TextUtils.isEmpty(fontName)) {
            nameLength = fontName.length
        } else {
            // An empty name falls back to "Black", and nameLength stays 0.
            fontName = "Black"
        }
        val cName = fontName.trim()
        myColor = ColorValue(cName, "Black")
        return innerText
    }

    override fun copy(): MarkdownRule {
        return ColorTag()
    }

    /**
     * The extra 1 is the ')' closing the name; "(#C red)hi(#C)" gives 4 + 2 + 4 + 3 + 1 = 14, the
     * full input length.
     */
    override fun getTotalLength(): Int {
        return startText.length +
                innerText.length +
                endText.length +
                nameLength + 1
    }
}
