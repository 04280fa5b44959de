/*
 * Styles text written as (#F args)text(#F), where args are up to two space-separated tokens giving
 * a font name, a size, or both. extract parses the args and inner text into fields; applySpan then
 * adds a typeface span and a size span over the appended text; getTotalLength reports the
 * characters the tag used. extract must run before applySpan, since the spans depend on the fields
 * it fills.
 */
package markdown

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import app.secure.Dimension
import app.ui.dynamic.FontLoader
import java.util.Locale

class FontTag : MarkdownRule("(#F ", "(#F)") {
    /**
     * Set only when a size token was found, and applySpan adds a size span only then.
     */
    private var sizer: Dimension? = null
    private var fontName: String? = null
    /**
     * Raw length of the args between "(#F " and the first ')', used by getTotalLength.
     */
    private var contentLength = 0
    /**
     * Matches any token holding at least one digit, which marks it as a size rather than a font
     * name.
     */
    private val numberRegEx = ("(.)*(\\d)(.)*").toRegex()


    private fun applyFont(start: Int, builder: SpannableStringBuilder) {
        try {
            val customFonts = FontLoader.typefaces
            // Starts from the OPENSANS-REGULAR typeface and swaps in the named one only if the
            // loader has it under the upper-cased name; if neither exists, typefaceNew!! throws,
            // the catch logs it, and no font span is added.
            var typefaceNew: Typeface? = customFonts["OPENSANS-REGULAR"]
            if (customFonts[fontName!!.uppercase(Locale.getDefault())] != null) {
                typefaceNew = customFonts[fontName!!.uppercase(Locale.getDefault())]
            }
            builder.setSpan(
                CustomTypefaceSpan(typefaceNew!!),
                start,
                builder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun applySize(start: Int, builder: SpannableStringBuilder) {
        // Defaults to 100 unless the parent node has a non-empty width property; a non-numeric
        // width makes toInt throw, which the catch logs, so no size span is set.
        var fSize = 100
        try {
            val extractedNode = myParent
            extractedNode?.let {
                if (!TextUtils.isEmpty(extractedNode.getProperty("width"))) {
                    fSize = extractedNode.getProperty("width").toInt()
                }
            }
            val intPixelSize = sizer!!.toPixels(fSize)
            builder.setSpan(
                AbsoluteSizeSpan(intPixelSize),
                start,
                builder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        // Each part is optional: a size-only tag gets no typeface span, and a name-only tag gets
        // no size span.
        if (!TextUtils.isEmpty(fontName)) {
            applyFont(start, builder)
        }
        if (sizer != null) {
            applySize(start, builder)
        }
    }

    override fun extract(input: String): String {
        val startMarkerPos = input.indexOf(startText, 0, true)
        // The args end at the first ')', so they cannot hold a ')' themselves.
        val startInnerPos = input.indexOf(")", 0, true)
        // Taking the last end marker keeps nested (#F) tags inside the inner text.
        val endInnerPos = input.lastIndexOf(endText, input.length, true)
        innerText = when {
            endInnerPos == -1 -> ""
            else -> input.substring(startInnerPos + 1, endInnerPos)
        }
        val innerResult = countMarkers(innerText)
        // Equal nonzero counts from countMarkers with an end marker before the first start marker
        // mean the inner text is cut at the first (#F) instead; "(#F 12)a(#F) (#F 14)b(#F)" ends
        // up with "a".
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
        val fontValueContent = input.substring(
            startMarkerPos + startText.length,
            startInnerPos
        )
        if (!TextUtils.isEmpty(fontValueContent)) {
            contentLength = fontValueContent.length
        }
        val fontInlet = fontValueContent.trim()
        // Blank args split into an empty array, leaving both fontName and sizer unset.
        val fontData = fontInlet.split("\\s".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var sizeText = ""
        // Each of the first two tokens is either a size (contains a digit) or a font name
        if (fontData.isNotEmpty()) {
            // A later token overrides an earlier one of the same kind, and tokens after the second
            // are ignored: "(#F 12 14)" ends with size 14, "(#F Roboto 12)" gives name Roboto and
            // size 12.
            when {
                fontData[0].trim().matches(numberRegEx) -> sizeText =
                    fontData[0].trim()
                else -> fontName = fontData[0].trim()
            }
            if (fontData.size.toLong() > 1) {
                when {
                    fontData[1].trim().matches(numberRegEx) -> sizeText =
                        fontData[1].trim()
                    else -> fontName = fontData[1].trim()
                }
            }
        }


        if (sizeText.isNotEmpty()) {
            sizer = Dimension(sizeText)
        }
        return innerText
    }

    override fun copy(): MarkdownRule {
        return FontTag()
    }

    /**
     * The extra 1 is the ')' closing the args; "(#F Roboto 12)hi(#F)" gives 4 + 2 + 4 + 9 + 1 =
     * 20, the full input length.
     */
    override fun getTotalLength(): Int {
        return startText.length +
                innerText.length +
                endText.length +
                contentLength + 1
    }
}
