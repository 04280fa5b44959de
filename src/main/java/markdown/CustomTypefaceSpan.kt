/*
 * Renders a span in a given Typeface for both drawing and measuring, so width and appearance
 * agree. When the paint's previous typeface had bold or italic that the new one lacks, those
 * styles are faked with bold stroke and a skew.
 */
package markdown

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/**
 * The empty family passed to TypefaceSpan is not applied, since both update overrides skip super.
 */
class CustomTypefaceSpan(newType: Typeface) : TypefaceSpan("") {
    private val typeface = newType
    private fun applyTypeface(paint: Paint, typeface: Typeface) {
        val oldStyle: Int
        val old = paint.typeface
        // A paint with no typeface counts as plain style 0, so nothing is faked.
        oldStyle = old?.style ?: 0
        // Emulate the styles the old typeface had but the new one lacks
        val fakeStyle = oldStyle and typeface.style.inv()
        if (fakeStyle and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (fakeStyle and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = typeface
    }

    override fun updateDrawState(ds: TextPaint) {
        applyTypeface(ds, typeface)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyTypeface(paint, typeface)
    }
}
