/*
 * Extends percent-frame layout params so that the size PercentLayoutHelper computes from
 * percentages can be clamped between optional minimum and maximum Dimensions. Those bounds are
 * converted to pixels against the same width and height hints. The percent info is created lazily,
 * once per params object, and wraps the helper's fill step with the clamping. Width and height
 * attributes are read through the helper instead of the base class.
 */
package app.ui.dynamic;

import android.content.res.TypedArray;
import android.view.ViewGroup;

import android.support.percent.PercentFrameLayout;
import android.support.percent.PercentLayoutHelper;

import app.secure.Dimension;

public class PercentLayoutParams extends PercentFrameLayout.LayoutParams {
    /**
     * Cached on first access, so later calls return the same object and any percent values set on
     * it persist.
     */
    private PercentLayoutHelper.PercentLayoutInfo percentInfo;
    /**
     * A null bound disables clamping in that direction.
     */
    private Dimension maxWidth = null;
    private Dimension maxHeight = null;
    private Dimension minWidth = null;
    private Dimension minHeight = null;

    public PercentLayoutParams(int width, int height, Dimension minWidth, Dimension minHeight, Dimension maxWidth, Dimension maxHeight) {
        super(width, height);
        this.maxWidth = maxWidth;
        this.minWidth = minWidth;
        this.maxHeight = maxHeight;
        this.minHeight = minHeight;
    }

    @Override
    public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
        if (this.percentInfo == null) {
            this.percentInfo = new PercentLayoutHelper.PercentLayoutInfo() {
                @Override
                public void fillLayoutParams(ViewGroup.LayoutParams layoutParams, int widthHint, int heightHint) {
                    // The helper first sets width and height from percentages, and the clamps
                    // below correct that result.
                    super.fillLayoutParams(layoutParams, widthHint, heightHint);
                    // Clamp the percent-based size between the optional min and max bounds
                    if (PercentLayoutParams.this.minHeight != null && layoutParams.height >= 0 && layoutParams.height < PercentLayoutParams.this.minHeight.toPixels(heightHint)) {
                        layoutParams.height = PercentLayoutParams.this.minHeight.toPixels(heightHint);
                    }
                    if (PercentLayoutParams.this.minWidth != null && layoutParams.width >= 0 && layoutParams.width < PercentLayoutParams.this.minWidth.toPixels(widthHint)) {
                        layoutParams.width = PercentLayoutParams.this.minWidth.toPixels(widthHint);
                    }
                    // Maximums run after minimums, so max wins when the bounds conflict. With a
                    // width of 300 px, a minWidth of 400 px and a maxWidth of 350 px, the width
                    // becomes 400 and then 350. Negative special values stay below any
                    // non-negative max and pass through.
                    if (PercentLayoutParams.this.maxHeight != null && layoutParams.height > PercentLayoutParams.this.maxHeight.toPixels(heightHint)) {
                        layoutParams.height = PercentLayoutParams.this.maxHeight.toPixels(heightHint);
                    }
                    if (PercentLayoutParams.this.maxWidth != null && layoutParams.width > PercentLayoutParams.this.maxWidth.toPixels(widthHint)) {
                        layoutParams.width = PercentLayoutParams.this.maxWidth.toPixels(widthHint);
                    }
                }
            };
        }
        return this.percentInfo;
    }

    @Override
    protected void setBaseAttributes(TypedArray typedArray, int widthAttr, int heightAttr) {
        // Reads the width and height attributes through PercentLayoutHelper rather than the base
        // class's own attribute reading.
        PercentLayoutHelper.fetchWidthAndHeight(this, typedArray, widthAttr, heightAttr);
    }
}
