/*
 * A link span drawn in a chosen color, which is set as the paint's link color before URLSpan
 * applies its own drawing state.
 */
package markdown

import android.text.TextPaint
import android.text.style.URLSpan

class ColoredUrlSpan : URLSpan {
    /**
     * Stays 0 when the span is built with the url-only constructor.
     */
    private var color = 0

    constructor(url: String, color: Int) : this(url) {
        this.color = color
    }

    constructor(url: String) : super(url)

    override fun updateDrawState(drawState: TextPaint) {
        drawState.linkColor = color
        super.updateDrawState(drawState)
    }
}
